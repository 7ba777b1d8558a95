package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import projection.Projection
import provider.ProviderEntry
import java.io.File

/**
 * Basic class for a tiled map layer.
 * TileURL = tileserverURL + zoom + "/" + tilex + "/" + tiley
 */
open class TiledMapLayer {

    var isCustomLayer = false
        protected set

    var usesLocalCache = false
        protected set

    var retryMode: RetryMode = RetryMode.Endless

    var loadMode: LoadMode = LoadMode.None

    var lastUpdate: Long = -1

    var tileSize = 256

    var opacity: Float = 100f

    var layerType: LayerType = LayerType.BaseLayer

    open var baseUrl: String? = null

    private var label: String = ""
    private var labelResId: Int = -1

    var localCacheDir: String? = null
        protected set
    protected var attribution: String? = null
        private set
    open var zoomMin: Int = 0
    open var zoomMax: Int = 0

    open var imgFileExt: String? = null
        protected set

    var hasAlpha = false

    open var isEnabled = true

    open val capacity = 8192

    /**
     * EPSG code for the coordinate reference system.
     */
    val srid: Int
        get() {
            // Any layer without a projection is treated as EPSG 3857.
            return projection?.epsgCode ?: 3857 // default is Web Mercator
        }

    var priority: Int = 0
        private set

    var projection: Projection? = null
        protected set

    var isBoundsChecked = false
        protected set

    var isDisplayOnly = false
        protected set

    open var isQueryable = false

    protected var uninitialized = false
    val isInitialized: Boolean
        get() = !uninitialized

    open val isRemote: Boolean
        get() = !usesLocalCache

    open fun getProvider(ctx: Context): Provider? {
        return null
    }

    open fun displayName(ctx: Context): String {
        // -1 means no resource id, so the plain label is used instead of a string resource.
        return when (labelResId) {
            -1 -> label
            else -> ctx.getString(labelResId)
        }
    }

    open fun providers(ctx: Context): List<ProviderEntry>? {
        // The result is null rather than an empty list when there is no provider.
        return getProvider(ctx)?.let { prov -> listOf(ProviderEntry(prov)) }
    }

    enum class RetryMode {
        Endless,
        NoRetry
    }

    enum class LoadMode { None, TileRetrieve }

    enum class LayerType {
        BaseLayer,

        Overlay,

        BaseLayerAndOverlay
    }

    protected constructor(
        baseUrl: String?,
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        zoomMax: Int,
        tileSize: Int = 256,
        usesLocalCache: Boolean = true,
        hasAlpha: Boolean = false
    ) {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        // The trailing slash lets paths be built by plain concatenation. For example, "osm"
        // becomes "osm/", and localTilePath(1, 2, 3) then gives "osm/3/1/2".
        this.localCacheDir = "$localCacheName/"
        this.zoomMax = zoomMax
        this.imgFileExt = imgFileExt
        this.tileSize = tileSize
        this.usesLocalCache = usesLocalCache
        this.hasAlpha = hasAlpha
    }

    /**
     * Layers built this way report isInitialized false until init() runs.
     */
    protected constructor() {
        this.uninitialized = true
    }

    open fun cachePath(tileX: Long, tileY: Long, zoom: Int): String {
        // The extension is appended as-is, so it must carry its own dot. For example, ".png" gives
        // "tilecache/osm/3/1/2.png".
        return buildCachePath(tileX, tileY, zoom).append(imgFileExt).toString()
    }

    open fun reset() {}

    open fun isCacheFileValid(ctx: Context, f: File): Boolean {
        return false
    }

    private fun buildCachePath(tileX: Long, tileY: Long, zoom: Int): StringBuilder {
        val sb = StringBuilder("tilecache/")
        sb.append(localCacheDir)
        sb.append("$zoom/$tileX/$tileY")
        return sb
    }

    open fun loadAsync(ctx: Context, callback: TileLoadCallback): Boolean {
        return false
    }

    open fun zoomOffset(zoom: Int): Int {
        return 0
    }

    open fun maxZoomOffset(zoom: Int): Int {
        return 0
    }

    open fun createTask(tile: Tile, mapTileRetrieverExecutor: TileExecutor, loadCallback: LoadCallback): TileTask2? {
        return null
    }

    open fun createFileTask(tile: Tile): TileTask {
        return FileTileLoader2(tile)
    }

    open fun localTilePath(x: Long, y: Long, zoom: Int): String {
        return "$localCacheDir$zoom/${x}/${y}"
    }

    open fun remoteTilePath(x: Long, y: Long, zoom: Int): String {
        // No separator is inserted here, so baseUrl must already end with one. For example, "a/"
        // with x=10, y=12, zoom=5 gives "a/5/10/12".
        return "$baseUrl$zoom/${x}/${y}"
    }

    open fun createView(ctx: Context, viewgroup: ViewGroup?, inflater: LayoutInflater): View? {
        return null // return null, if there is no view for this layer
    }

    open fun createOverlay(ctx: Context): TileOverlay? {
        return null // return null, if there is no overlay for this layer
    }

    open fun attributionText(ctx: Context): String? {
        return null
    }

    /**
     * labelResId is not touched here, so initConfig.label is only shown while labelResId is still
     * -1.
     */
    open fun init(ctx: Context, initConfig: InitConfig, msgLog: MessageLog?) {
        this.baseUrl = initConfig.baseUrl
        this.label = initConfig.label
        // A null cache name leaves localCacheDir null. No slash is added in that case.
        this.localCacheDir = initConfig.localCacheName?.let { "$it/" }
        this.zoomMin = initConfig.zoomMin
        this.zoomMax = initConfig.zoomMax
        this.imgFileExt = initConfig.imgFileExt
        this.tileSize = initConfig.tileSize
        this.usesLocalCache = initConfig.usesLocalCache
        this.hasAlpha = initConfig.hasAlpha
        // Cleared last, so isInitialized only reports true after every field above has been
        // assigned.
        this.uninitialized = false
    }

    override fun toString(): String {
        return label
    }

    companion object

    class Provider(val id: Int, val retryable: Boolean = false)

    open class InitConfig(
        val baseUrl: String,
        val label: String,
        val localCacheName: String?,
        val imgFileExt: String?,
        val zoomMin: Int,
        val zoomMax: Int,
        val tileSize: Int,
        val usesLocalCache: Boolean,
        val hasAlpha: Boolean
    )

    interface TileLoadCallback {

        fun onTileReady(layer: TiledMapLayer, url: String)

        fun onTileError(layer: TiledMapLayer, errorCode: ErrorCode, message: String?)

        enum class ErrorCode {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }
    }
}
