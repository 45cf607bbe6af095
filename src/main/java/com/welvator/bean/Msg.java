/*
 * One message as listed by MsgFragment; Status drives its unread count and Remark becomes the
 * opened page's URL.
 */
package com.welvator.bean;

public class Msg {
    public String Id;
    public String Type;
    public String TypeStr;
    public String Status;//（已读、未读）：0、未读；1已读；2置顶
    public String PublishTime;
    public String Publisher;
    public String Title;
    public String Subtitle;
    public String Image;
    public String Remark;
}
