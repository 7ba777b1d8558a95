package com.miberen.mapapp

import model.BoundingBox

/**
 * A layer whose tiles come from one local file; it covers only its [getBounds].
 */
abstract class FileBasedMapLayer : TiledMapLayer() {

    /**
     * The geographic area the file covers, null while unknown.
     */
    var gcsBounds: BoundingBox? = null
        private set

    init {
        setOnlineAvailable(false)
        setOfflineAvailable(true)
    }

    /**
     * The area of the file, the whole map while it is unknown.
     */
    fun getBounds(): BoundingBox = gcsBounds ?: BoundingBox.createDefault()

    fun setBounds(bounds: BoundingBox?) {
        gcsBounds = bounds
    }

    /**
     * Takes [bounds] as the area tiles are requested for.
     */
    fun updateBounds(bounds: BoundingBox?) {
        setBounds(bounds)
        isBoundsChecked = bounds != null
    }

    /**
     * Whether tile [x], [y] at [zoom] shares a point with [bounds].
     */
    fun isTileInBounds(bounds: BoundingBox, x: Long, y: Long, zoom: Int): Boolean {
        val m = MercatorProjection()
        return bounds.overlaps(BoundingBox(m.rowToLat(y, zoom, 256), m.columnToLon(x + 1, zoom, 256),
            m.rowToLat(y + 1, zoom, 256), m.columnToLon(x, zoom, 256)))
    }

    /**
     * Whether the layer has tiles at [zoom] for the place [lat], [lon].
     */
    fun isZoomSupported(lat: Double, lon: Double, zoom: Int): Boolean {
        if (zoom !in minZoom..maxZoom) return false
        return gcsBounds?.contains(lat, lon) ?: true
    }

    /**
     * The config of a file layer: the path of its file; its tiles are cached (e.g. a tile seed)
     * under the file's name.
     */
    open class FileConfig(val filePath: String?, label: String, zoomMin: Int = 0, zoomMax: Int = 0) :
        LayerConfig("", label, filePath?.let { java.io.File(it).nameWithoutExtension }, ".png", zoomMin, zoomMax, 256, true, false)
}
