/*
 * Static int resource ids for colors, named colorLowerA to colorUpperE. The values rise in
 * declaration order. The fields are not final, so they are not compile-time constants.
 */
package com.miberen.mapapp;

@SuppressWarnings({"unused", "ConstantConditions"})
public abstract class ColorIds {

    public static int colorLowerA = 2131099682;
    public static int colorLowerB = 2131099683;
    public static int colorLowerC = 2131099684;
    // The ids skip values, for example 2131099684 for colorLowerC and 2131099689 for colorLowerD,
    // so a neighbour's id can't be found by adding one.
    public static int colorLowerD = 2131099689;
    public static int colorLowerE = 2131099690;

    public static int colorLowerF = 2131099691;

    public static int colorLowerG = 2131099728;

    public static int colorLowerH = 2131099729;

    public static int colorLowerI = 2131099730;

    public static int colorLowerJ = 2131099773;

    public static int colorLowerK = 2131099794;

    public static int colorLowerL = 2131099795;

    public static int colorLowerM = 2131099796;

    public static int colorLowerN = 2131099797;

    public static int colorLowerO = 2131099798;

    public static int colorLowerP = 2131099799;

    public static int colorLowerQ = 2131099800;

    public static int colorLowerR = 2131099801;
    public static int colorLowerS = 2131099828;
    // There is a larger jump here, from 2131099828 for colorLowerS to 2131100495.
    public static int colorLowerT = 2131100495;
    public static int colorLowerU = 2131100496;
    public static int colorLowerV = 2131100499;
    public static int colorLowerW = 2131100500;

    public static int colorLowerX = 2131100531;

    public static int colorLowerY = 2131100534;

    public static int colorLowerZ = 2131100535;

    public static int colorUpperA = 2131100537;

    public static int colorUpperB = 2131100538;

    public static int colorUpperC = 2131100540;

    public static int colorUpperD = 2131100541;

    public static int colorUpperE = 2131100542;
}
