/*
 * Opens one lock by wrapping the single key in a one-element list for BrateTixOpen.open, then
 * translating that method's codes for OpenCallback.
 */
package com.bratetix.api;

import android.content.Context;

import com.bratetix.bean.BlueKey;

import java.util.ArrayList;
import java.util.List;

public class BrateTixOpen2Interface {
    /**
     * 用一把钥匙开门
     *
     * @return 1:已开始开门，结果通过callback返回（1:已开门; 3:连接设备失败; 4:密码错误; 5:开门超时）; 0:未能开始
     */
    public static int open(Context context, BlueKey key, final OpenCallback callback) {
        List<BlueKey> list = new ArrayList<>();
        list.add(key);
        // Codes are mapped as follows: 1 stays 1, 2 becomes 4, 3 becomes 5, and any other value,
        // such as 0, becomes 3.
        int result = BrateTixOpen.open(context, list, new BlueCallback() {
            @Override
            public void onresult(int result, BlueKey key) {
                // BrateTixOpen: 1 已开门, 2 锁回"400", 3 已发送无应答, 0 其他（未连上）
                callback.onResult(result == 1 ? 1 : result == 2 ? 4 : result == 3 ? 5 : 3);
            }
        });
        // A zero from BrateTixOpen.open becomes 1 (started), and any other value becomes 0.
        return result == 0 ? 1 : 0;
    }
}
