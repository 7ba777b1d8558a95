/*
 * Holds a single int resource ID as a mutable static field.
 */
package com.miberen.mapapp;

public abstract class MiscResourceIdsOne {
    public static int resIdMiscA = 2131623937;
}
