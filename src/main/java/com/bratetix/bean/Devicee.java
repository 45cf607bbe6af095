/*
 * Pairs a device address with one signal-strength reading.
 */
package com.bratetix.bean;

public class Devicee {
    public String mac;
    public int rssi;

    public Devicee(String mac, int rssi) {
        this.mac = mac;
        this.rssi = rssi;
    }
}
