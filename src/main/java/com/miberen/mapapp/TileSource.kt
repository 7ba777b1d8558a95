package com.miberen.mapapp

import projection.Projection

/**
 * Where the tiles of a layer come from: builds the address of a tile.
 */
interface TileSource {

    /**
     * The address of tile [x], [y] (rows counted from the north) at [zoom], or null if there is
     * none.
     */
    fun getTileUrl(x: Long, y: Long, zoom: Int): String?

    fun getTileWidth(zoom: Int): Int = 256

    fun getTileHeight(zoom: Int): Int = 256

    /**
     * The projection of the tiles; null for spherical Mercator.
     */
    val projection: Projection?
        get() = null

    /**
     * The lowest zoom level with tiles.
     */
    val minZoom: Int
        get() = 0
}
