/*
 * Response envelope with a code, a message and the employee-keys payload.
 */
package com.welvator.bean;

public class GetEmployeeKeys_Result {
    public String Code;
    public String Message;
    public GetEmployeeKeys_Value Value;
}
