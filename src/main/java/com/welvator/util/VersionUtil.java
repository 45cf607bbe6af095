/*
 * Reads this app's version code and name from the package manager, returning 0 and an empty string
 * when the lookup fails.
 */
package com.welvator.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtil {
	public static int getVersionCode(Context context) {
		PackageInfo info = getInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}
}
