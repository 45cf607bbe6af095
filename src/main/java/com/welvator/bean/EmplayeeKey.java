/*
 * Describes one key granted to an employee: its ids, device and group, validity window and name.
 */
package com.welvator.bean;

public class EmplayeeKey {
    public String EmployeeKeyId;
    public String EmployeeId;
    public String 哈哈;
    public String DeviceId;
    public String GroupId;
    public String GroupName;
    public String StartTime;
    public String EndTime;
    public String Name;
}
