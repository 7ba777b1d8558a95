package com.miberen.mapapp

/**
 * A layer that leaves some of its tiles out of bulk downloads.
 */
interface FilteredTiledMapLayer {
    fun shouldDownload(x: Long, y: Long, zoom: Int): Boolean
}
