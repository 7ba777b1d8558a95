/*
 * Holds two public static non-final ints that any caller can read or reassign.
 */
package com.miberen.mapapp;

public abstract class ThemeResourceIds {
    public static int themeResIdA = 0x7F130124;
    public static int themeResIdB = 0x7F1304D7;
}
