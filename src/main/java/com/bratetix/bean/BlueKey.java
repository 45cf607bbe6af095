/*
 * Mutable holder for one lock key; the five-argument constructor sets identity and password,
 * leaving rssi, rssiMin, endTime and the version fields at their defaults.
 */
package com.bratetix.bean;

/**
 * 蓝牙钥匙：锁的mac、开门密码，以及版本交互读回的信息
 */
public class BlueKey {
    public String mac;
    public int rssi;
    //信号下限，0表示不限
    public int rssiMin;
    public String companyCode;
    public String code;
    public String bluePwd;
    public String deviceId;
    //到期时间（秒）
    public String endTime;
    public String hardVersionNO;
    public String softVersionNO;
    public String systemTime;

    public BlueKey() {
    }

    public BlueKey(String mac, String companyCode, String code, String bluePwd, String deviceId) {
        this.mac = mac;
        this.companyCode = companyCode;
        this.code = code;
        this.bluePwd = bluePwd;
        this.deviceId = deviceId;
    }
}
