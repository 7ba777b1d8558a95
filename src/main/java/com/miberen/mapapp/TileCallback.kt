package com.miberen.mapapp

/**
 * Receives the result of a tile request. Codes: 1 loaded (the tile is in memory), 2 no tile
 * file, 3 tile file rendered (load it again), 4 failed.
 */
interface TileCallback {
    fun handleMessage(type: Int, tile: Tile)
}
