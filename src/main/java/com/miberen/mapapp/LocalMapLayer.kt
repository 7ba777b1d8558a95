package com.miberen.mapapp

import android.content.Context
import model.BoundingBox
import java.io.File

/**
 * Base of the layers rendered from a local map file (GeoTIFF, GeoPDF, OZI...). The file and the
 * renderer options come with a [Config]; tiles are made on the device, no network is needed.
 */
abstract class LocalMapLayer : TiledMapLayer() {

    private var localMapFile: File? = null

    private var boundingBox: BoundingBox? = null

    open fun setImageFileExtension(s: String?) {
        imgFileExt = s
    }

    open fun getImageFileExtension(): String? = imgFileExt

    open fun setBoundingBox(value: BoundingBox) {
        boundingBox = value
    }

    open fun getBoundingBox(): BoundingBox = boundingBox ?: BoundingBox.createDefault()

    fun getLocalMapFile(): File? = localMapFile

    /**
     * The loader that reads bounds, size and projection of [mapFile].
     */
    abstract fun createMapLoader(ctx: Context, mapFile: File, pm: ProjectionManager): MapLoader

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, msgLog: MessageLog?) {
        super.initialize(ctx, initConfig, msgLog)
        (initConfig as? Config)?.mapFile?.let { localMapFile = File(it) }
        setOfflineAvailable(true)
        setOnlineAvailable(false)
    }

    override fun needsNetwork() = false

    /**
     * The layer settings plus the path of the map file and the renderer options as JSON.
     */
    class Config(
        baseUrl: String, label: String, localCacheName: String?, imgFileExt: String?, zoomMin: Int, zoomMax: Int,
        tileSize: Int, usesLocalCache: Boolean, hasAlpha: Boolean, cachePath: String?,
        val mapFile: String?,
        val json: String?
    ) : TiledMapLayer.LayerConfig(
        baseUrl, label, localCacheName, imgFileExt, zoomMin, zoomMax, tileSize, usesLocalCache, hasAlpha, cachePath
    )
}
