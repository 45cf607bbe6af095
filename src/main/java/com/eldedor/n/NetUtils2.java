/*
 * Groups network helpers built on Android system services: connectivity checks, query-string and
 * name-value conversion of a Bundle, and switching Wi-Fi and mobile data. The static helpers take
 * a Context on each call, while toggleWifi and setMobileData use the context given to the public
 * constructor. setMobileData stores the ConnectivityManager in a field that the two reflection
 * helpers then read, so it must be set before they run.
 */
package com.eldedor.n;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络工具
 *
 */
public class NetUtils2 {
	private static String TAG = "NetUtils";
	ConnectivityManager connectivityManager;
	Context context;

	public NetUtils2(Context context) {
		this.context = context;
	}

	private NetUtils2() {}

	/**
	 * Returns false when the connectivity service is missing or there is no active network;
	 * otherwise returns whether the active network reports itself available.
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
                return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        
        return (networkInfo != null && networkInfo.isAvailable());
	}
	/**
	 * 
	 *创建查询字符串，形如 ?a=1&b=2.
	 */
	public static String buildQueryString(Bundle params) throws UnsupportedEncodingException {

		// An empty bundle yields an empty string, not a lone question mark; a null bundle is not
		// handled here.
		if (params.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {

			StringBuilder key = new StringBuilder(it.next());
			// Every pair, the first included, is prefixed with '&', and key and value are URL
			// encoded as UTF-8, so a literal '&' inside them becomes %26.
			sb.append('&').append(URLEncoder.encode(key.toString(), "UTF-8"));
			sb.append('=');
			// getString gives null for a null or non-String value, which then becomes empty, so
			// {a="1", b=5} gives ?a=1&b=.
			String value = params.getString(key.toString());
			if (value == null) value = "";
			sb.append(URLEncoder.encode(value, "UTF-8"));
		}

		// Encoded text never holds a raw '&', so the first one is always the leading separator and
		// turns into '?': "&a=1&b=2" becomes "?a=1&b=2".
		return sb.toString().replaceFirst("&", "?");
	}
 
	/**
	 * 方法用于切换Wi-Fi状态，也就是以前的Wi-Fi开时关闭Wi-Fi,原来
	 * Wi-Fi关闭时打开Wi-Fi.
	 */
	 public void toggleWifi() {
	    	// Needs the context from the public constructor.
	    	WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        if (wifiManager.isWifiEnabled())
	        { // 检查Wi-Fi是否启用 
	          wifiManager.setWifiEnabled(false);// 关闭Wi-Fi
	        }
	        else
	        { 
	          wifiManager.setWifiEnabled(true);// 开启Wi-Fi
	        }
	    }
	 
	 /**
	  * 将移动数据设为指定状态，返回设置前的移动数据状态.
	  */
	public boolean setMobileData(boolean enabled) {
	    // The manager must be stored before the reflection helpers below run, since they read this
	    // field.
	    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean mobileDataEnabled = false; // 预设移动数据没打开

		mobileDataEnabled = invokeBooleanGetter("getMobileDataEnabled");
		
		// The setter is called only when the current state differs from the requested one. For
		// example, with data currently on and enabled false, it is called and true is returned. If
		// the getter fails it reports false, so a request to enable then calls the setter.
		if (mobileDataEnabled == !enabled) {
			invokeBooleanSetter("setMobileDataEnabled", enabled);
		}
		
		return mobileDataEnabled;

	}


	/**
	 *把Bundle里的多个键值对封装后送入ArrayList
	 */
	private static List<NameValuePair> bundleToPairs(Bundle bundle) throws UnsupportedEncodingException {

		List<NameValuePair> values = new ArrayList<NameValuePair>();

		Iterator<String> it = bundle.keySet().iterator();
		while (it.hasNext()) {

			String key = it.next();

			Object rawValue = bundle.get(key);

			// Null values are skipped, while a non-String value still gets a pair, but with a null
			// value.
			if (rawValue != null) {

				String value = null;

				if (rawValue.getClass().equals(String.class)) value = bundle.getString(key);

				Log.i(TAG, key + ":" + value);
				values.add(new BasicNameValuePair(key, value));
			}
		}
		return values;
	}



	/**
	 *通过反射调用无参的boolean方法
	 */
	private boolean invokeBooleanGetter(String methodName) {
		Class<?> connectivityClass = connectivityManager.getClass();
		Method method;
		boolean mobileDataEnabled = false;
		try {
			// Any failure, including a missing method or a null result while unboxing, is printed
			// and reported as false.
			method = connectivityClass.getMethod(methodName);
			mobileDataEnabled = (Boolean) method.invoke(connectivityManager);// 获得移动数据的开启状态
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mobileDataEnabled;
	}

	/**
	 * 判断当前是否有网络.
	 */
	private static boolean hasConnectedNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
		if (networkInfos != null) {
			for (int i = 0; i < networkInfos.length; i++) {
				// Returns true as soon as any network is in the CONNECTED state; a null list or
				// one with no connected network gives false.
				if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 *通过反射调用带一个boolean参数的方法
	 */
	private void invokeBooleanSetter(String methodName, boolean value) {
		Class<?> connectivityClass = connectivityManager.getClass();
		Method method;
		try {
			// Looks up a public method taking a primitive boolean. Failures are printed and
			// otherwise ignored, so the caller can't tell whether the state changed.
			method = connectivityClass.getMethod(methodName, Boolean.TYPE);
			method.invoke(connectivityManager, value);// 调用当前方法，并在方法中执行
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
