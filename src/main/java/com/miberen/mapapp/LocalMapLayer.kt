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
        (initConfig as? LoadParams)?.bbox?.let { setBoundingBox(it) }
        setOfflineAvailable(true)
        setOnlineAvailable(false)
    }

    override fun needsNetwork() = false

    /**
     * The layer settings plus the path of the map file and the renderer options as JSON.
     */
    open class Config(
        baseUrl: String, label: String, localCacheName: String?, imgFileExt: String?, zoomMin: Int, zoomMax: Int,
        tileSize: Int, usesLocalCache: Boolean, hasAlpha: Boolean, cachePath: String?,
        val mapFile: String?,
        val json: String?
    ) : TiledMapLayer.LayerConfig(
        baseUrl, label, localCacheName, imgFileExt, zoomMin, zoomMax, tileSize, usesLocalCache, hasAlpha, cachePath
    )

    /** Settings of a map file rendered into tiles of [cacheName] below [cacheRoot]. */
    class LoadParams(
        val app: android.app.Application, mapFile: String, label: String, private val cacheRoot: File,
        cacheName: String, imgExt: String, val bbox: BoundingBox?, zoomMin: Int, zoomMax: Int, tileSize: Int,
        json: String?, val configNote: String?
    ) : Config("", label, cacheName, imgExt, zoomMin, zoomMax, tileSize, true, false,
        File(File(cacheRoot, "tilecache"), cacheName).absolutePath, mapFile, json) {

        var renderer: ProjectionManager? = null
            private set

        fun setRenderer(pm: ProjectionManager) {
            renderer = pm
        }

        /** The cache root the preview keeps its tiles under. */
        fun getCacheDir(): File = cacheRoot
    }

    private var renderConfigCallback: ActivityResultHandler.MapShareCallback? = null

    /** Whether the layer can show the file; whether it can be read is told by its loader. */
    open fun supportsFile(ctx: Context, f: File): Boolean = f.isFile && f.canRead()

    /** The kind of map, shown in the new layer's label. */
    open fun getTitle(): String = javaClass.simpleName

    /** Render options as stored with the layer (see [Config.json]); null if the layer has none. */
    open fun getExtras(): String? = null

    /** The handler for results of screens the layer's render options start; null without such. */
    open fun getActivityResultHandler(): ActivityResultHandler? = null

    /** A view with the layer's render options; null when it has none. */
    open fun createRenderConfigView(ctx: Context, inflater: android.view.LayoutInflater): android.view.View? = null

    /** Told when the user changes the render options. */
    fun setRenderConfigCallback(cb: ActivityResultHandler.MapShareCallback?) {
        renderConfigCallback = cb
    }

    /** Releases what the layer holds while it is set up (a preview that is not kept). */
    open fun cleanup() {
        renderConfigCallback = null
    }
}
