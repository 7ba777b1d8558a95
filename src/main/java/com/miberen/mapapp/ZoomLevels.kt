package com.miberen.mapapp

/**
 * Zoom levels of the map views.
 */
object ZoomLevels {

    /**
     * The zoom levels from [minZoom] to [maxZoom]; without arguments every level of a tile pyramid.
     */
    class ZoomRange(val minZoom: Int = 0, val maxZoom: Int = 22)
}
