/*
 * Response envelope whose Value is the TempKey returned by a send.
 */
package com.welvator.bean;

public class SendTempKey_Result {
    public String Code;
    public String Message;
    public TempKey Value;
}
