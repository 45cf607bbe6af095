/*
 * Response envelope whose Value is the Account returned on login.
 */
package com.welvator.bean;

public class Login_Result {
    public String Code;
    public String Message;
    public Account Value;
}
