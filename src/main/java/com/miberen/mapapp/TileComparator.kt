package com.miberen.mapapp

import kotlin.math.abs
import kotlin.math.max

/**
 * Orders tiles by their distance (in tiles) from the centre tile, so the tiles in the middle of
 * the view are requested first.
 */
class TileComparator : Comparator<Tile> {

    private var centerX = 0L

    private var centerY = 0L

    fun setCenterX(x: Long) {
        centerX = x
    }

    fun setCenterY(y: Long) {
        centerY = y
    }

    private fun ring(tile: Tile): Long = max(abs(tile.x - centerX), abs(tile.y - centerY))

    override fun compare(a: Tile, b: Tile): Int = ring(a).compareTo(ring(b))
}
