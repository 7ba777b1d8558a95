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

    /** The highest zoom level the map is made for; -1 when the map does not say. */
    open val maxZoom: Int
        get() = -1

    /** The zoom level the map asks to be shown at first; -1 when it does not say. */
    open val preferredZoom: Int
        get() = -1

    /** The map's own name; null when it gives none. */
    open val label: String?
        get() = null
}
