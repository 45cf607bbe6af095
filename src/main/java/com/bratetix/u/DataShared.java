/*
 * Reads and writes string, long and int values in one private SharedPreferences file named by
 * NAME; each write commits synchronously before returning.
 */
package com.bratetix.u;

import android.content.Context;

public class DataShared {
	private Context context;
	private final String NAME = "carduoblue~!#@#@woieldEFes23ee";

	public DataShared(Context context) {
		this.context = context;
	}

	public void writeStr(String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public String readStr(String key) {
		// A missing key reads as an empty string.
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}
	
	public void writeLong(String key, long value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
	
	public long readLong(String key) {
		// A missing key reads as -1, so a stored -1 cannot be told from no value; readInt behaves
		// the same.
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(key, -1);
	}
	
	/**
	 * Removes the key whatever type it holds; removeInt does exactly the same.
	 */
	public void removeLong(String key) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
	}
	
	public void writeInt(String key, int value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	
	public int readInt(String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, -1);
	}

	public void removeInt(String key) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
