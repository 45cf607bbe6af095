/*
 * One share record; ShareHistoryAdapter joins its OpenLogs into the row's use section.
 */
package com.welvator.bean;

import java.util.List;

public class ShareHistory {
    public String ReasonName;
    public String DeviceName;
    public String CreateTime;
    public List<String> OpenLogs;
    public String DeviceGroupName;
}
