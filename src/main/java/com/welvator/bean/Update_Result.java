/*
 * Response envelope whose Value is the Version information.
 */
package com.welvator.bean;

public class Update_Result {
    public String Code;
    public String Message;
    public Version Value;
}
