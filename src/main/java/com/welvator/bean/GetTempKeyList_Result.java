/*
 * Response envelope whose Value is a list of ShareHistory records.
 */
package com.welvator.bean;

import java.util.List;

public class GetTempKeyList_Result {
    public String Code;
    public String Message;
    public List<ShareHistory> Value;
}
