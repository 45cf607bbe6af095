/*
 * Holds an attendance time and a percentage, both as strings.
 */
package com.welvator.bean;

public class YesterdayData {
    public String AttendanceTime;
    public String Percent;
}
