/*
 * Ten static int ids, intLowerA to intLowerJ. They rise with gaps, for example 2131034114 then
 * 2131034118, and are mutable statics rather than constants.
 */
package com.miberen.mapapp;

@SuppressWarnings({"ConstantConditions", "unused"})
public abstract class IntIds {

    public static int intLowerA = 2131034114;

    public static int intLowerB = 2131034118;

    public static int intLowerC = 2131034119;

    public static int intLowerD = 2131034120;

    public static int intLowerE = 2131034121;

    public static int intLowerF = 2131034122;

    public static int intLowerG = 2131034123;

    public static int intLowerH = 2131034125;

    public static int intLowerI = 2131034128;

    public static int intLowerJ = 2131034129;
}
