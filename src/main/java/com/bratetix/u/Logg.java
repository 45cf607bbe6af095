/*
 * Wraps android.util.Log so every level passes through one switch, PRINTF; while it is true every
 * call logs, and setting it false silences them all.
 */
package com.bratetix.u;

import android.util.Log;

public class Logg {
	private static final boolean PRINTF = true;

	public static void i(String tag, String content) {
		if (PRINTF)
			Log.i(tag, content);
	}

	public static void e(String tag, String content) {
		if (PRINTF)
			Log.e(tag, content);
	}

	public static void d(String tag, String content) {
		if (PRINTF)
			Log.d(tag, content);
	}

	public static void w(String tag, String content) {
		if (PRINTF)
			Log.w(tag, content);
	}
}
