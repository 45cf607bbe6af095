/*
 * Starts a lock scan for the given keys by delegating to BrateTixOpen.Scan, turning its zero
 * return into 1 and anything else into 0.
 */
package com.bratetix.api;

import android.content.Context;

import com.bratetix.bean.BlueKey;

import java.util.List;

public class BrateTixScanInterface {
    /**
     * 扫描钥匙对应的锁（不连接），按信号强度降序通过callback返回
     *
     * @return 1:已开始扫描; 0:未能开始
     */
    public static int scan(Context context, List<BlueKey> keys, ScanCallback callback) {
        return BrateTixOpen.Scan(context, keys, callback) == 0 ? 1 : 0;
    }
}
