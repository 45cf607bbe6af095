/*
 * Checks connectivity and switches Wi-Fi and mobile data on or off. The static detect needs only a
 * Context passed in; the instance methods use the Context given to the constructor. Mobile data is
 * read and set by calling ConnectivityManager methods looked up by name through reflection.
 */
package com.bratetix.n;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class NetWorkTool {
	Context context;
	private ConnectivityManager mCM;

	public NetWorkTool(Context ctx) {
		context = ctx;
	}

	public static boolean detect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only the active network counts; having no active network returns false.
		if (ni != null && ni.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	public void wifiEnable(boolean enable) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!enable) {
			wifi.setWifiEnabled(false);
		} else {
			wifi.setWifiEnabled(true);
		}
	}

	public boolean gprsEnable(boolean enable) {
		// mCM must be assigned here before either reflection helper runs, since both read it.
		mCM = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wasEnabled = gprsIsOpenMethod("getMobileDataEnabled");
		// Toggles only when the state differs: wasEnabled=true with enable=false gives true==true,
		// so the setter runs; the state before any change is returned.
		if (wasEnabled == !enable) {
			setGprsEnable("setMobileDataEnabled", enable);
		}

		return wasEnabled;
	}

	/**
	 * 检测gprs是否打开
	 */
	private boolean gprsIsOpenMethod(String methodName) {
		Class<?> cmClass = mCM.getClass();
		Class[] argClasses = null;
		Object[] argobj = null;
		// Stays false when the lookup or call throws, so a failure reads as mobile data being off.
		Boolean isOpen = false;
		try {
			Method method = cmClass.getMethod(methodName, argClasses);
			isOpen = (Boolean) method.invoke(mCM, argobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * 打开或者关闭gprs
	 */
	private void setGprsEnable(String methodName, boolean isEnable) {
		Class<?> cmClass = mCM.getClass();
		@SuppressWarnings("rawtypes")
		Class[] argClasses = new Class[1];
		argClasses[0] = boolean.class;

		try {
			Method method = cmClass.getMethod(methodName, argClasses);
			method.invoke(mCM, isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
