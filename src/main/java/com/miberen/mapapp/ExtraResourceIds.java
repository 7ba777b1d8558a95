/*
 * Holds int resource IDs as mutable, non-final static fields.
 */
package com.miberen.mapapp;

public abstract class ExtraResourceIds {
    public static int resIdExtraA = 2131820544;
    public static int resIdExtraB = 2131820545;
    public static int resIdExtraC = 2131820548;
}
