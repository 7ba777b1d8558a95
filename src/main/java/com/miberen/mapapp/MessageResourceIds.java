/*
 * Holds ten int resource IDs as mutable, non-final static fields, so any value assigned at runtime
 * is what readers see.
 */
package com.miberen.mapapp;

public abstract class MessageResourceIds {
    public static int msgIdA = 2131755009;
    public static int msgIdB = 2131755010;
    public static int msgIdC = 2131755011;
    public static int msgIdD = 2131755012;
    public static int msgIdE = 2131755016;
    public static int msgIdF = 2131755017;
    public static int msgIdG = 2131755019;
    public static int msgIdH = 2131755021;
    public static int msgIdI = 2131755022;
    public static int msgIdJ = 2131755023;
}
