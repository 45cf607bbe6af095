package com.bratetix.api;

public interface OpenCallback {
    /**
     * @param result 1:已开门; 3:连接设备失败; 4:密码错误; 5:开门超时
     */
    void onResult(int result);
}
