/*
 * Opens the dialer with the number filled in; the user still places the call.
 */
package com.welvator.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DialUtil {
	/** 打开拨号界面并填入号码 */
	public static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		// NEW_TASK lets this run from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
