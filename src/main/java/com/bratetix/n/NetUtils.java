/*
 * Helpers that turn a Bundle into request parameters and check connectivity: encodeUrl builds a
 * GET query string, formatPostData builds form pairs for a POST, and isNetUsable scans every
 * network.
 */
package com.bratetix.n;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetUtils {
	static final String TAG = "NetUtils";

	/**
	 * Encode the bundle's string values into a URL query string.
	 */
	public static String encodeUrl(Bundle parameters)
			throws UnsupportedEncodingException {
		// The bundle must not be null; an empty one yields an empty string, so callers can append
		// the result unconditionally.
		if (parameters.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();

		for (String key : parameters.keySet()) {
			StringBuilder key1 = new StringBuilder(key);

			sb.append('&');
			sb.append(URLEncoder.encode(key1.toString(), "UTF-8"));
			sb.append('=');
			String str1 = parameters.getString(key1.toString());
			if (str1 == null)
				str1 = "";
			sb.append(URLEncoder.encode(str1, "UTF-8"));
		}
		// Each pair gets a leading '&' and the first is then turned into '?', e.g. {a="1", b=null}
		// gives "?a=1&b=" in keySet order; null values, and non-String values that getString
		// returns as null, become empty.
		return sb.toString().replaceFirst("&", "?");
	}

	public static List<NameValuePair> formatPostData(Bundle parameters)
			throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		for (String key : parameters.keySet()) {
			// Null-valued keys are dropped, while values that are not Strings still add a pair,
			// with a null value.
			if (parameters.get(key) != null) {
				String value = null;
				if (parameters.get(key).getClass()
						.equals(String.class)) {
					value = parameters.getString(key);
				}

				Log.i(TAG, key + ":" + value);
				nameValuePairs.add(new BasicNameValuePair(key, value));
			}
		}

		return nameValuePairs;
	}
	
	/**
	 * 返回true表明网络可用
	 */
	public static boolean isNetUsable(Context context)
	{
		boolean isNetUsable = false;
		
		ConnectivityManager connManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo[] = connManager.getAllNetworkInfo();
		if (netInfo != null)
		{
			// True as soon as any network reports CONNECTED, whether or not it is the active one.
			for (int i = 0; i < netInfo.length; i ++)
			{
				NetworkInfo.State state = netInfo[i].getState();
				if (state == NetworkInfo.State.CONNECTED)
				{
					isNetUsable = true;
					break;
				}
			}
		}
		
		return isNetUsable;
	}
}
