/*
 * Holds a temporary key's link, logo, validity time and device names.
 */
package com.welvator.bean;

public class TempKey {
    public String LogoUrl;
    public String ValidTime;
    public String DeviceGroupName;
    public String TempKeyUrl;
    public String DeviceName;
}
