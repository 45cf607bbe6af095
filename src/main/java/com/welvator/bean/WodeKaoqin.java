/*
 * Holds attendance totals as strings plus the per-day Daka records in CardTimeList.
 */
package com.welvator.bean;

import java.util.List;

public class WodeKaoqin {
    public String WorkCount;
    public String WorkNotCard;
    public String AllCount;
    public String NotCard;
    public String LateCount;

    public String AllCard;
    public String ExceptionCard;
    public String RepairCard;

    public List<Daka> CardTimeList;
}
