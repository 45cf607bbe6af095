/*
 * Logs an exception's full stack trace under the tag EE.
 */
package com.welvator.util;

import com.bratetix.u.Logg;

import android.util.Log;

public class EE {
	public static void e(Exception e) {
		Logg.e("EE", Log.getStackTraceString(e));
	}
}
