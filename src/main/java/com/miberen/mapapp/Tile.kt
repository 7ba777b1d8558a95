package com.miberen.mapapp

import java.io.File

/**
 * One tile of a layer: column [x] and row [y] counted from the north-west corner, at [zoom].
 */
class Tile(val layer: TiledMapLayer, val x: Long, val y: Long, val zoom: Int) {

    val column: Long
        get() = x

    val row: Long
        get() = y

    /**
     * The layer the tile is drawn from.
     */
    val source: TiledMapLayer
        get() = layer

    val isOverlay: Boolean
        get() = layer.isOverlay

    /**
     * The remote address of the tile, empty when the layer has none for it.
     */
    val url: String
        get() = layer.tileUrlOrEmpty(x, y, zoom)

    /**
     * Unique within all layers that use distinct cache directories, e.g. "OsmMapnik/:3/1/2".
     */
    fun getKey(): String = "${layer.localCacheDir ?: System.identityHashCode(layer)}:$zoom/$x/$y"

    /**
     * The cache file of the tile below [dir], e.g. dir/tilecache/OsmMapnik/3/1/2.png, or null
     * for a layer without a local cache directory.
     */
    fun getTileFile(dir: File): File? {
        if (layer.localCacheDir == null) return null
        return File(dir, layer.cachePath(x, y, zoom))
    }

    fun getFile(dir: File): File? = getTileFile(dir)

    fun getImageFile(dir: File): File? = getTileFile(dir)

    override fun toString(): String = "Tile($zoom/$x/$y)"
}
