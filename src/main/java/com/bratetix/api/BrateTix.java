/*
 * Runs an SDK check. init answers an optional callback, then sends the package name and the
 * manifest app key to a background request named VerifySDK. The response text is scanned for a
 * State marker: State 1 stores the current time and a parsed integer Value in DataShared, and
 * State 3 removes both entries. Because isSdkUsable returns true, a non-null callback is answered
 * at once, and the request's outcome only updates the stored data.
 */
package com.bratetix.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bratetix.n.GeneralGetTask;
import com.bratetix.n.TaskCallBack;
import com.bratetix.u.DataShared;
import com.bratetix.u.Logg;

public class BrateTix {

    private static final boolean VERIFY = false;

    private static final String META_DATA_NAME = "WELVATOR_APPKEY";
    private static final String SHARED_KEY = "WELVATOR_BLUE_APPKEY1";
    private static final String SHARED_KEY2 = "WELVATOR_BLUE_APPKEY2";

    public static boolean working = false;

    public static void init(final Context context, final InitCallback callBack) {
        if (context == null) {
            return;
        }

        // stays true only if the result still has to be delivered after verification
        final boolean[] callBackResult = new boolean[]{true};

        if (callBack != null) {
            boolean sdkUsable = isSdkUsable(context);

            // isSdkUsable returns true, so this branch runs. Clearing the flag stops onPost and
            // onCancel from answering the callback a second time.
            if (sdkUsable) {
                callBack.onResult(true);
                callBackResult[0] = false;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("Name", context.getPackageName());
        bundle.putString("Code", getAppKey(context));

        Logg.e("demo", "packageName = " + context.getPackageName());
        Logg.e("demo", "AppKey = " + getAppKey(context));

        new GeneralGetTask(context, bundle, "VerifySDK", new TaskCallBack() {
            @Override
            public void onPre() {
            }

            @Override
            public void onPost(String url, String data) {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        // The response is matched as raw text, not parsed as JSON, so the key must
                        // appear exactly as "State":1 with no spaces.
                        if (url.contains("\"State\":1")) {
                            new DataShared(context).writeLong(SHARED_KEY, System.currentTimeMillis());
                            // The offset 8 skips the characters Value":". For
                            // {"State":1,"Value":"42"}, sub2 becomes 42"} and the cut at the next
                            // quote leaves 42.
                            String sub2 = url.substring(url.indexOf("Value\":\"") + 8);
                            sub2 = sub2.substring(0, sub2.indexOf("\""));
                            Logg.e("BrateTixInterface", "sub2=" + sub2);
                            if (!TextUtils.isEmpty(sub2)) {
                                int l = Integer.parseInt(sub2);
                                new DataShared(context).writeInt(SHARED_KEY2, l);
                            }
                        } else if (url.contains("\"State\":3")) {
                            new DataShared(context).removeLong(SHARED_KEY);
                            new DataShared(context).removeLong(SHARED_KEY2);
                        }
                    }
                } catch (Exception e) {
                }

                if (callBack != null && callBackResult[0]) {
                    boolean sdkUsable = isSdkUsable(context);
                    callBack.onResult(sdkUsable);
                }
            }

            @Override
            public void onCancel() {
                if (callBack != null && callBackResult[0]) {
                    callBack.onResult(false);
                }
            }
        }).execute();

    }

    private static String getAppKey(Context context) {
        try {
            // Reads the key from the application's manifest meta-data. A missing meta-data bundle
            // throws, and the method falls back to the empty string.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData.getString(META_DATA_NAME);
        } catch (Exception e) {
        }

        return "";
    }

    public static boolean isSdkUsable(Context context) {
        return true;
    }
}
