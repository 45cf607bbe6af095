/*
 * Returns the display width and height in pixels from the context's current resources.
 */
package com.welvator.util;

import android.content.Context;

public class ScreenUtil {
	public static int getScreenwidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeigth(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
