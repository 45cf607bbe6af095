/*
 * Holds one company of an account: its identifiers, app key, visitor flag, contacts and menu
 * entries.
 */
package com.welvator.bean;

import java.util.List;

public class CompanyInfo {
    public String CompanyName;
    public String CompanyImage;
    public String EmployeeId;
    public String LastClientId;
    public String OrganizationId;
    public String AppKey;
    public String IsVisitor;

    public List<Contact> ContactList;
    public List<Menu> AppMenu;
}
