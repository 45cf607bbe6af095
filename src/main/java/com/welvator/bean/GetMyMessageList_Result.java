/*
 * Response envelope whose Value is the page of Msg items that MsgFragment loads.
 */
package com.welvator.bean;

import java.util.List;

public class GetMyMessageList_Result {
    public String Code;
    public String Message;
    public List<Msg> Value;
}
