package com.miberen.mapapp

import android.graphics.Point
import model.BoundingBox

/**
 * Reads what is needed to render a local map file: its load status, bounds, size, projection and
 * the GDAL options for warping it.
 */
abstract class MapLoader {

    abstract val loadResult: MapFormatHandler.LoadStatus

    abstract fun getBounds(): BoundingBox

    abstract fun getGdalOptions(): String?

    abstract fun getImageSize(): Point?

    /**
     * Returns the proj4 definition of the map's source projection, null if unknown.
     */
    abstract fun initProjection(): String?

    /** What the loader found out about the map (stored with the layer); null if nothing. */
    open val description: String?
        get() = null

    /** The lowest zoom level the map is made for; -1 when the map does not say. */
    open val minZoom: Int
        get() = -1
}
