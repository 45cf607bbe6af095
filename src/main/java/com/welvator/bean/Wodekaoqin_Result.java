/*
 * Response envelope whose Value is a WodeKaoqin summary.
 */
package com.welvator.bean;

public class Wodekaoqin_Result {
    public String Code;
    public String Message;
    public WodeKaoqin Value;
}
