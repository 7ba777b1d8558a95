/*
 * Static int resource ids for drawables. The first fields come in lower-case pairs, with and
 * without a trailing 0; single upper-case fields follow. The fields are not final, so a
 * reassignment is seen by every reader and the values are not compile-time constants.
 */
package com.miberen.mapapp;

@SuppressWarnings({"unused", "ConstantConditions"})
public abstract class DrawableIds {

    // In each pair the field ending in 0 holds the larger id. For example, drawableLowerA0 is
    // 2131231143 while drawableLowerA is 2131230947, so the two fields of a pair are not
    // neighbours in value.
    public static int drawableLowerA0 = 2131231143;

    public static int drawableLowerA = 2131230947;

    public static int drawableLowerB0 = 2131231144;

    public static int drawableLowerB = 2131230954;

    public static int drawableLowerC0 = 2131231145;

    public static int drawableLowerC = 2131230981;

    public static int drawableLowerD0 = 2131231146;

    public static int drawableLowerD = 2131230985;

    public static int drawableLowerE0 = 2131231150;

    public static int drawableLowerE = 2131230993;

    public static int drawableLowerF0 = 2131231151;

    public static int drawableLowerF = 2131231000;

    public static int drawableLowerG0 = 2131231152;

    public static int drawableLowerG = 2131231001;

    public static int drawableLowerH0 = 2131231154;

    public static int drawableLowerH = 2131231010;

    public static int drawableLowerI0 = 2131231157;

    public static int drawableLowerI = 2131231011;

    public static int drawableLowerJ0 = 2131231160;

    public static int drawableLowerJ = 2131231017;

    public static int drawableLowerK0 = 2131231161;

    public static int drawableLowerK = 2131231021;

    public static int drawableLowerL0 = 2131231162;

    public static int drawableLowerL = 2131231026;

    public static int drawableLowerM0 = 2131231163;

    public static int drawableLowerM = 2131231028;

    public static int drawableLowerN0 = 2131231164;

    public static int drawableLowerN = 2131231029;

    public static int drawableLowerO0 = 2131231165;

    public static int drawableLowerO = 2131231036;

    public static int drawableLowerP0 = 2131231166;

    public static int drawableLowerP = 2131231040;

    public static int drawableLowerQ0 = 2131231167;

    public static int drawableLowerQ = 2131231041;

    public static int drawableLowerR0 = 2131231168;

    public static int drawableLowerR = 2131231042;

    public static int drawableLowerS0 = 2131231169;

    public static int drawableLowerS = 2131231043;

    public static int drawableLowerT0 = 2131231171;

    public static int drawableLowerT = 2131231044;

    // The 0 fields jump here, to 2131231249 for drawableLowerU0 after 2131231171 for
    // drawableLowerT0.
    public static int drawableLowerU0 = 2131231249;

    public static int drawableLowerU = 2131231045;

    public static int drawableLowerV0 = 2131231276;

    public static int drawableLowerV = 2131231046;

    // From W on, only fields without the 0 remain; the pairs end at V.
    public static int drawableLowerW = 2131231048;

    public static int drawableLowerX = 2131231069;

    public static int drawableLowerY = 2131231071;

    public static int drawableLowerZ = 2131231072;

    // The upper-case run follows straight on from drawableLowerZ (2131231072, then 2131231073).
    public static int drawableUpperA = 2131231073;

    public static int drawableUpperB = 2131231086;

    public static int drawableUpperC = 2131231088;

    public static int drawableUpperD = 2131231101;

    public static int drawableUpperE = 2131231102;

    public static int drawableUpperF = 2131231103;

    public static int drawableUpperG = 2131231104;

    public static int drawableUpperH = 2131231105;

    public static int drawableUpperI = 2131231106;

    public static int drawableUpperJ = 2131231107;

    public static int drawableUpperK = 2131231109;

    public static int drawableUpperL = 2131231110;

    public static int drawableUpperM = 2131231111;

    public static int drawableUpperN = 2131231118;

    public static int drawableUpperO = 2131231123;

    public static int drawableUpperP = 2131231125;

    public static int drawableUpperQ = 2131231127;

    public static int drawableUpperR = 2131231128;

    public static int drawableUpperS = 2131231131;

    public static int drawableUpperT = 2131231132;

    public static int drawableUpperU = 2131231135;

    public static int drawableUpperV = 2131231136;

    public static int drawableUpperW = 2131231137;

    public static int drawableUpperX = 2131231139;

    public static int drawableUpperY = 2131231141;

    // The upper-case run ends one below drawableLowerA0 (2131231142, then 2131231143), so the
    // plain and upper-case fields lie below every 0 field.
    public static int drawableUpperZ = 2131231142;
}
