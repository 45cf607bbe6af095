/*
 * Holds one day's on-duty, off-duty and card times with exception and repair-card statuses, all as
 * strings; WodeKaoqin lists these in CardTimeList.
 */
package com.welvator.bean;

public class Daka {
    public String OndutyTime;
    public String IsAttendance;
    public String ExceptionCardOffdutyStatus;
    public String RepairCardOffdutyStatus;
    public String ExceptionCardOndutyStatus;
    public String ExceptionOffdutyLastClientId;
    public String RepairCardOndutyStatus;
    public String ExceptionOndutyLastClientId;
    public String CardTime;
    public String OffdutyTime;
}
