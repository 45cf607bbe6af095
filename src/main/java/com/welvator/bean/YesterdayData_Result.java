/*
 * Response envelope whose Value is a YesterdayData record.
 */
package com.welvator.bean;

public class YesterdayData_Result {
    public String Code;
    public String Message;
    public YesterdayData Value;
}
