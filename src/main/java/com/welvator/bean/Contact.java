/*
 * Holds one titled contact entry with its content and identifier.
 */
package com.welvator.bean;

public class Contact {
    public String ContactTitle;
    public String ContactContent;
    public String ContactId;
}
