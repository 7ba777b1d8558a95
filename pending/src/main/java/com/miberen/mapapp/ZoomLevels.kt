package com.miberen.mapapp

/**
 * Zoom levels of the map screens.
 */
object ZoomLevels {

    /** A range of zoom levels, both ends included; the default leaves both ends open. */
    class ZoomRange(var minZoom: Int = 0, var maxZoom: Int = Int.MAX_VALUE)
}
