/*
 * Holds a single int resource ID as a mutable static field.
 */
package com.miberen.mapapp;

public abstract class MiscResourceIdsTwo {
    public static int resIdMiscB = 2131689472;
}
