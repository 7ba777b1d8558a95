package com.miberen.mapapp

/** Readable labels for the raw names search providers return (e.g. OSM class and type keys). */
object ProviderNames {

    /** A raw key as a label: underscores become spaces and the first letter is upper case, "guest_house" → "Guest house". */
    fun normalize(name: String): String = name.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }

    /** A region or provider key as a label; no key gives an empty label. */
    fun getDisplayName(name: String?): String = name?.let { normalize(it) } ?: ""
}
