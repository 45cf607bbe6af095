/*
 * Holds a single Daka in a private field.
 */
package com.welvator.bean;

public class Day {
    private Daka daka;
}
