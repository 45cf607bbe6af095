/*
 * Shows toasts through one cached Toast per duration, so a new message replaces the text on screen
 * instead of queueing another toast; a null context or empty message is ignored.
 */
package com.bratetix.u;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class Toastt {
    private static Toast toastLong;
    private static Toast toastShort;

    public static void shortToast(Context ctx, String msg){
        if(null==ctx || TextUtils.isEmpty(msg))
            return;
        if(null==toastShort) {
            // The first call's Context stays inside the cached Toast until cancel() drops it.
            toastShort = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        }else
            toastShort.setText(msg);
        toastShort.show();
    }

    public static void longToast(Context ctx, String msg){
        if(null==ctx || TextUtils.isEmpty(msg))
            return;
        if(toastLong==null)
            toastLong = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        else
            toastLong.setText(msg);
        toastLong.show();
    }

    /**
     * Clears both caches so the next call builds a fresh Toast with its own Context.
     */
    public static void cancel(){
        if(null!=toastShort){
            toastShort.cancel();
            toastShort = null;
        }
        if(null!=toastLong){
            toastLong.cancel();
            toastLong = null;
        }
    }
}
