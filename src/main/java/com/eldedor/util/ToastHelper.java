package com.eldedor.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastHelper {
    private static Toast shortToast;
    private static Toast longToast;

    /**
     * Fast display short toast.
     *
     * @param context
     * @param message single line string message with short duration.
     */
    private static void showShort(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }


        if (shortToast == null) {
            shortToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            shortToast.setText(message);
        }
        shortToast.show();
    }

    private static int counter;

    /**
     * Fast display long toast with counter prepended.
     *
     * @param context Context
     * @param message single line string message with long duration.
     */
    private static void showCountedLong(Context context, String message) {
        message = ++counter + message;
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }


        if (longToast == null) {
            longToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        } else {
            longToast.setText(message);
        }
        longToast.show();
    }

    /**
     * Cancel all toast showing currently.
     */
    private static void cancelAll() {
        if (shortToast != null) {
            shortToast.cancel();
            shortToast = null;
        }

        if (longToast != null) {
            longToast.cancel();
            longToast = null;
        }
    }

}
