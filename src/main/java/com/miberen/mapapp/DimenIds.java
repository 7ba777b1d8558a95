/*
 * Static int resource ids for dimensions, named dimenLowerA to dimenUpperZ, with values rising in
 * declaration order. The fields are not final, so any reassignment is seen by every reader.
 */
package com.miberen.mapapp;

@SuppressWarnings({"unused", "ConstantConditions"})
public abstract class DimenIds {

    public static int dimenLowerA = 2131165329;

    public static int dimenLowerB = 2131165330;

    public static int dimenLowerC = 2131165331;

    public static int dimenLowerD = 2131165332;

    public static int dimenLowerE = 2131165333;

    // The values skip numbers, for example 2131165333 for dimenLowerE and 2131165335 for
    // dimenLowerF, so ids can't be derived by adding one to a neighbour.
    public static int dimenLowerF = 2131165335;

    public static int dimenLowerG = 2131165337;

    public static int dimenLowerH = 2131165338;

    public static int dimenLowerI = 2131165340;

    public static int dimenLowerJ = 2131165341;

    public static int dimenLowerK = 2131165343;

    public static int dimenLowerL = 2131165344;

    public static int dimenLowerM = 2131165345;

    public static int dimenLowerN = 2131165347;

    public static int dimenLowerO = 2131165348;

    public static int dimenLowerP = 2131165349;

    public static int dimenLowerQ = 2131165350;

    public static int dimenLowerR = 2131165351;

    public static int dimenLowerS = 2131165354;

    public static int dimenLowerT = 2131165355;

    public static int dimenLowerU = 2131165356;

    public static int dimenLowerV = 2131165357;

    public static int dimenLowerW = 2131165358;

    // There is a wider gap here, from 2131165358 for dimenLowerW to 2131165389.
    public static int dimenLowerX = 2131165389;

    public static int dimenLowerY = 2131165409;

    public static int dimenLowerZ = 2131165410;

    public static int dimenUpperA = 2131165411;

    public static int dimenUpperB = 2131165412;

    public static int dimenUpperC = 2131165413;

    public static int dimenUpperD = 2131165414;

    // The values jump from 2131165414 for dimenUpperD to 2131166031, so the fields fall into two
    // separate ranges.
    public static int dimenUpperE = 2131166031;

    public static int dimenUpperF = 2131166032;

    public static int dimenUpperG = 2131166033;

    public static int dimenUpperH = 2131166034;

    public static int dimenUpperI = 2131166046;

    public static int dimenUpperJ = 2131166047;

    public static int dimenUpperK = 2131166048;

    public static int dimenUpperL = 2131166049;

    public static int dimenUpperM = 2131166050;

    public static int dimenUpperN = 2131166055;

    public static int dimenUpperO = 2131166060;

    public static int dimenUpperP = 2131166064;

    // There is another gap, from 2131166064 for dimenUpperP to 2131166073, after which the ids run
    // almost one by one up to dimenUpperZ.
    public static int dimenUpperQ = 2131166073;

    public static int dimenUpperR = 2131166074;

    public static int dimenUpperS = 2131166075;

    public static int dimenUpperT = 2131166077;

    public static int dimenUpperU = 2131166078;

    public static int dimenUpperV = 2131166079;

    public static int dimenUpperW = 2131166080;

    public static int dimenUpperX = 2131166081;

    public static int dimenUpperY = 2131166082;

    public static int dimenUpperZ = 2131166083;
}
