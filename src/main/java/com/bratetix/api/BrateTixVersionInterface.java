package com.bratetix.api;

import android.app.Activity;

public class BrateTixVersionInterface {
    /**
     * 执行版本号交互
     *
     * @param type          1:设置版本号; 2:获取硬件版本号; 3:获取固件版本号; 4:获取系统时间 .
     * @param activity      Activity
     * @param mac           (可选)mac地址,如果传入则直接使用该mac地址,否则通过扫描获取
     * @param softVersionNO 软件版本号
     * @param hardVersionNO 硬件版本号
     * @param callback      回调接口
     * @return int 执行结果< 0:执行成功;1:其他任务正在执行;3:Activity为空;6:回调接口为空;7:版本号低于4.3;8:设备不支持蓝牙;9:设备不支持BLE;10:蓝牙未打开,11:SDK不可用 >.
     */
    public static int work(int type, Activity activity, String mac, String softVersionNO, String hardVersionNO, BlueCallback callback) {
        // Returns 0 when the run starts; the result comes through callback. Nonzero codes mean
        // rejection and are also reported as (0, null).
        return BrateTixVersion.work(type, activity, mac, softVersionNO, hardVersionNO, callback);
    }
}
