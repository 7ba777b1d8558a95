package com.miberen.mapapp

/**
 * The stored text form of a point index interval (a route instruction's points): the indices
 * joined by ',', e.g. [3, 7] <-> "3,7".
 */
object IntervalCodec {

    @JvmStatic
    fun encode(interval: IntArray?): String? = interval?.joinToString(",")

    /** Null for null or blank text; an index that is no number throws NumberFormatException. */
    @JvmStatic
    fun decode(text: String?): IntArray? {
        if (text.isNullOrBlank()) return null
        return text.split(',').map { it.trim().toInt() }.toIntArray()
    }
}
