/*
 * Static int resource ids for attributes. attrLowerH and attrLowerI copy R.array values when the
 * class initialises. The fields are not final, so a reassignment is seen by every reader.
 */
package com.miberen.mapapp;

@SuppressWarnings({"unused", "ConstantConditions"})
public abstract class AttrIds {

    public static int attrLowerA = 2130903044;

    public static int attrLowerB = 2130903045;

    public static int attrLowerC = 2130903046;

    public static int attrLowerD = 2130903047;

    public static int attrLowerE = 2130903048;

    public static int attrLowerF = 2130903049;

    public static int attrLowerG = 2130903053;

    public static int attrLowerH = R.array.layerImageFormats;

    public static int attrLowerI = R.array.layerTilingSchemes;
}
