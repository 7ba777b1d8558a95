package com.miberen.mapapp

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
}
