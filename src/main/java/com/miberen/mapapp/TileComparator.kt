package com.miberen.mapapp

import kotlin.math.abs
import kotlin.math.max

/**
 * Orders tiles by their distance (in tiles) from the centre tile, so the tiles in the middle of
 * the view are requested first.
 */
class TileComparator : Comparator<TileInfo> {

    private var centerX = 0L

    private var centerY = 0L

    fun setCenterX(x: Long) {
        centerX = x
    }

    fun setCenterY(y: Long) {
        centerY = y
    }

    private fun ring(tile: TileInfo): Long = max(abs(tile.x - centerX), abs(tile.y - centerY))

    override fun compare(a: TileInfo, b: TileInfo): Int = ring(a).compareTo(ring(b))
}
