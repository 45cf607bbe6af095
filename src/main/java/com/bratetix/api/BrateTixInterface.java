/*
 * Public entry point that passes both the synchronous availability check and the asynchronous init
 * straight to BrateTix with the same arguments.
 */
package com.bratetix.api;

import android.content.Context;

/**
 * Description : 蓝牙SDK接口
 */
public class BrateTixInterface {

    /**
     * 验证SDK环境是否可用
     */
    public static boolean isSdkUsable(Context context) {
        return BrateTix.isSdkUsable(context);
    }


    /**
     * 验证SDK环境是否可用
     *
     * @param callBack 如果系统可用将出现“true”的结果，可以在此进行后续操作
     */
    public static void init(Context context, InitCallback callBack) {
        BrateTix.init(context, callBack);
    }
}
