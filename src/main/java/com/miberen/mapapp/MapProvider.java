/*
 * Lists three map providers; entries holds the constants as a Kotlin EnumEntries list built from
 * values().
 */
package com.miberen.mapapp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MapProvider {
    GOOGLE,
    AMAZON,
    HUAWEI;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
