/*
 * Caps a string-keyed cache of tile results at maxSize entries and recycles each evicted
 * TileResult.
 */
package com.miberen.mapapp

import java.util.LinkedHashMap

/**
 * The true access-order flag moves each read entry to the end, so the eldest entry is the least
 * recently used.
 */
internal class LruMap constructor(private val maxSize: Int) :
    LinkedHashMap<String, TileResult>(maxSize, 1f, true) {

    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TileResult>): Boolean {
        // With maxSize 2, the third distinct put makes size 3, which evicts the eldest entry.
        val remove = size > maxSize
        if (remove) {
            eldest.value?.let {
                it.recycle()
            }
        }

        return remove
    }

    companion object
}
