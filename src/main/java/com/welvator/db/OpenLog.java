/*
 * Maps one open record to the OpenLog table, tying an open time, result and mode to an employee
 * key, a device and an employee.
 */
package com.welvator.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "OpenLog")
public class OpenLog {

    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "EmployeeKeyId")
    public String EmployeeKeyId;
    @Column(name = "OpenTime")
    public String OpenTime;
    @Column(name = "OpenResult")
    public String OpenResult;
    @Column(name = "OpenMode")
    public String OpenMode;
    @Column(name = "DeviceId")
    public String DeviceId;
    @Column(name = "EmployeeId")
    public String EmployeeId;

    public OpenLog() {
    }
}
