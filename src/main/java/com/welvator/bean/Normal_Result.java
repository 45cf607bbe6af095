/*
 * Response envelope whose Value is a single string; MsgFragment reads only its Code.
 */
package com.welvator.bean;

public class Normal_Result {
    public String Code;
    public String Message;
    public String Value;
}
