/*
 * Response envelope whose Value is a list of Reason entries.
 */
package com.welvator.bean;

import java.util.List;

public class GetTempKeyReason_Result {
    public String Code;
    public String Message;
    public List<Reason> Value;
}
