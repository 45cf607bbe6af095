/*
 * Holds a version name, time, message text and URL.
 */
package com.welvator.bean;

public class Version {
    public String VersionName;
    public String Time;
    public String msg;
    public String Url;

}
