/*
 * Declares an empty public class with no fields or methods.
 */
package com.bratetix;

public class Ttt {
}
