/*
 * Reads the telephony device id, turning a missing permission into null rather than an exception.
 */
package com.welvator.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	/** 当前设备id; 没有读取手机状态的权限时为null */
	public static String getDeviceId(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
