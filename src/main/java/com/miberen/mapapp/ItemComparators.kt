/*
 * Comparators for sorting DBItem lists by name, time or a numeric extra; each one first calls
 * compareFolders, so folders sort before other items and only ties fall to the comparator's own
 * key.
 */
package com.miberen.mapapp

import model.DBItem
import model.GeoPoint2
import model.RouteInfo

/**
 * Sort orders of the record lists. Folders always come first.
 */
object ItemComparators {

    private fun compareFolders(o1: DBItem, o2: DBItem): Int {
        val f1 = if (o1.isFolder()) 1 else 0
        val f2 = if (o2.isFolder()) 1 else 0
        // Negative when only o1 is a folder (0 - 1 = -1), so o1 sorts first; zero when both or
        // neither are folders.
        return f2 - f1
    }

    /**
     * Items that are neither GeoPoint2 nor RouteInfo get time 0, so DateComparator puts them after
     * any item with a positive time.
     */
    private fun timeOf(item: DBItem): Long = when (item) {
        is GeoPoint2 -> item.time
        is RouteInfo -> item.time
        else -> 0L
    }

    /**
     * By name, ignoring case.
     */
    class NameComparator : Comparator<DBItem> {
        override fun compare(o1: DBItem, o2: DBItem): Int {
            val f = compareFolders(o1, o2)
            if (f != 0) return f
            // A null name compares as empty text, so it sorts before named items.
            return (o1.name ?: "").compareTo(o2.name ?: "", ignoreCase = true)
        }
    }

    /**
     * Newest first.
     */
    class DateComparator : Comparator<DBItem> {
        override fun compare(o1: DBItem, o2: DBItem): Int {
            val f = compareFolders(o1, o2)
            if (f != 0) return f
            return timeOf(o2).compareTo(timeOf(o1))
        }
    }

    /**
     * Ascending by a numeric extra value (e.g. "dist"); items without it come last.
     */
    class ExtraValueComparator(private val key: String) : Comparator<DBItem> {
        override fun compare(o1: DBItem, o2: DBItem): Int {
            val f = compareFolders(o1, o2)
            if (f != 0) return f
            // A missing or non-numeric extra becomes Double.MAX_VALUE, so it sorts after every
            // finite value.
            val v1 = (o1.getExtra(key) as? Number)?.toDouble() ?: Double.MAX_VALUE
            val v2 = (o2.getExtra(key) as? Number)?.toDouble() ?: Double.MAX_VALUE
            return v1.compareTo(v2)
        }
    }
}
