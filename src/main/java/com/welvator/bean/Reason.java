/*
 * Holds one reason entry with its name, validity time and count, and a remark.
 */
package com.welvator.bean;

public class Reason {
    public String Id;
    public String Name;
    public String ValidTime;
    public String ValidCount;
    public String Remark;
}
