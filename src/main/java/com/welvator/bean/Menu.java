/*
 * Holds one app menu entry: its id, code, display name and URL.
 */
package com.welvator.bean;

public class Menu {
    public String AppMenuId;
    public String AppMenuCode;
    public String AppMenuName;
    public String AppMenuUrl;
}
