package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import model.BoundingBox
import projection.Projection
import tilecache.TileCacheCategory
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

    @get:JvmName("tileSizeValue")
    var tileSize = 256

    fun getTileSize(): Int = tileSize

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

    /**
     * The id the layer is stored under, -1 until it is stored.
     */
    var id: Long = -1

    open var minZoom: Int
        get() = zoomMin
        set(value) {
            zoomMin = value
        }

    open var maxZoom: Int
        get() = zoomMax
        set(value) {
            zoomMax = value
        }

    val minZoomLevel: Int
        @JvmName("minZoomLevelValue") get() = minZoom

    val maxZoomLevel: Int
        @JvmName("maxZoomLevelValue") get() = maxZoom

    fun getMinZoomLevel(): Int = minZoom

    fun getMaxZoomLevel(): Int = maxZoom

    var isOverlay: Boolean
        get() = layerType == LayerType.Overlay
        set(value) {
            layerType = if (value) LayerType.Overlay else LayerType.BaseLayer
        }

    var isVisibleInList = true

    /**
     * False for layers whose tiles must not be kept in the tile cache.
     */
    open val isCacheable: Boolean
        get() = true

    open val isSecure: Boolean
        get() = baseUrl?.startsWith("https://") == true

    var isOfflineAvailable = false
        private set

    var isOnlineAvailable = true
        private set

    /**
     * The directory of a layer whose tiles lie in a given directory instead of the tile cache.
     */
    var cacheDirPath: String? = null
        private set

    /**
     * The application context, from initialize() on.
     */
    var appContext: Context? = null
        @JvmName("appContextValue") get
        private set

    fun getAppContext(): Context? = appContext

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

    open fun isReady(): Boolean = isInitialized

    val isReady: Boolean
        @JvmName("readyState") get() = isReady()

    fun setInitPending(pending: Boolean) {
        uninitialized = pending
    }

    fun setOfflineAvailable(b: Boolean) {
        isOfflineAvailable = b
    }

    fun setOnlineAvailable(b: Boolean) {
        isOnlineAvailable = b
    }

    fun setCachePath(path: String?) {
        cacheDirPath = path
    }

    open fun needsNetwork(): Boolean = isOnlineAvailable

    /**
     * The directory of this layer's tile files.
     */
    open fun getFilePath(ctx: Context): String {
        cacheDirPath?.let { return it }
        val root = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getString("sdcard.cache.root", null)
            ?: (ctx.getExternalFilesDir(null) ?: ctx.filesDir).absolutePath
        return File(root, "tilecache/${localCacheDir ?: ""}").path
    }

    /**
     * The remote tile address built from [baseUrl], e.g. "a/" gives "a/5/10/12".
     */
    open fun createTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
        return baseUrl?.let { remoteTilePath(x, y, zoomLevel) }
    }

    open fun getTileUrl(x: Long, y: Long, zoomLevel: Int): String? = createTileUrl(x, y, zoomLevel)

    open fun getFallbackTileUrl(x: Long, y: Long, zoomLevel: Int): String? = null

    open fun getAlternativeTileUrl(x: Long, y: Long, zoomLevel: Int): String? = null

    /**
     * The tile address, or null for a tile outside the layer's zoom range.
     */
    open fun resolveTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
        if (!isTileInRange(x, y, zoomLevel)) return null
        return getTileUrl(x, y, zoomLevel)
    }

    open fun tileUrlOrEmpty(x: Long, y: Long, zoomLevel: Int): String = resolveTileUrl(x, y, zoomLevel) ?: ""

    /**
     * What follows z/x/y in a tile address: the image file extension, e.g. ".png".
     */
    fun tileSuffix(): String = imgFileExt ?: ""

    open fun isTileInRange(x: Long, y: Long, zoom: Int): Boolean {
        return zoom in minZoom..maxZoom
    }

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

    fun getName(ctx: Context): String = displayName(ctx)

    fun getLabel(ctx: Context): String = displayName(ctx)

    fun getTitle(ctx: Context): String = displayName(ctx)

    open fun getDescription(ctx: Context): String? = null

    fun description(ctx: Context): String? = getDescription(ctx)

    fun name(ctx: Context): String = displayName(ctx)

    val isBaseLayer: Boolean
        get() = !isOverlay

    /**
     * True while the tiles are kept in the app's tile cache, false for a layer reading a
     * directory of its own.
     */
    val isCacheIntern: Boolean
        get() = cacheDirPath == null

    /**
     * Whether the tiles of an area may be downloaded ahead: remote, cacheable and unrestricted.
     */
    open val isBulkDownloadable: Boolean
        get() = isCacheable && needsNetwork() && !isRestricted()

    /**
     * The EPSG code of the layer's coordinate reference system.
     */
    val crs: Int
        get() = srid

    /**
     * Whether the layer is drawn translucent.
     */
    val hasOpacity: Boolean
        get() = opacity < 100f

    fun getFileExt(): String? = imgFileExt

    /**
     * The directory name of the layer in the tile cache, e.g. "osm/".
     */
    fun getLocalName(): String? = localCacheDir

    fun isCacheDisabled(): Boolean = !isCacheable

    /**
     * Google's terms only allow some uses of its tiles.
     */
    open fun isRestricted(): Boolean = false

    open fun getAttribution(ctx: Context): TileCacheInfo? = null

    open fun getLegendItems(ctx: Context): List<Any>? = null

    open fun createLegendView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View? = null

    /**
     * The attribution shown over the map: the layer's legend view.
     */
    fun getAttributionView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View? =
        createLegendView(ctx, parent, inflater)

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
     * Layers built this way report isInitialized false until initialize() runs.
     */
    protected constructor() {
        this.uninitialized = true
    }

    fun getTilePath(tileX: Long, tileY: Long, zoom: Int): String? = cachePath(tileX, tileY, zoom)

    fun getRelativeTilePath(tileX: Long, tileY: Long, zoom: Int): String = cachePath(tileX, tileY, zoom)

    open fun cachePath(tileX: Long, tileY: Long, zoom: Int): String {
        // The extension is appended as-is, so it must carry its own dot. For example, ".png" gives
        // "tilecache/osm/3/1/2.png".
        return buildCachePath(tileX, tileY, zoom).append(imgFileExt ?: "").toString()
    }

    open fun reset() {}

    open fun isCacheFileValid(ctx: Context, f: File): Boolean {
        return false
    }

    private fun buildCachePath(tileX: Long, tileY: Long, zoom: Int): StringBuilder {
        val sb = StringBuilder("tilecache/")
        sb.append(localCacheDir ?: "")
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

    open fun createTask(tile: Tile, mapTileRetrieverExecutor: TileLoader, loadCallback: TileCallback): TileTask2? {
        return null
    }

    open fun createFileTask(tile: Tile): TileTask {
        return FileTileLoader2(tile)
    }

    /**
     * The task that reads the tile; null when the tile can't be had.
     */
    open fun createTileTask(tile: Tile): TileTask? = createFileTask(tile)

    open fun localTilePath(x: Long, y: Long, zoom: Int): String {
        return "${localCacheDir ?: ""}$zoom/${x}/${y}"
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

    fun getTileOverlay(ctx: Context): TileOverlay? = createOverlay(ctx)

    fun getTileDownloader(ctx: Context): TileOverlay? = createOverlay(ctx)

    open fun attributionText(ctx: Context): String? {
        return null
    }

    /**
     * labelResId is not touched here, so initConfig.label is only shown while labelResId is still
     * -1.
     */
    open fun initialize(ctx: Context, initConfig: LayerConfig, msgLog: MessageLog?) {
        this.appContext = ctx.applicationContext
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
        this.cacheDirPath = initConfig.cachePath
        // Cleared last, so isInitialized only reports true after every field above has been
        // assigned.
        this.uninitialized = false
    }

    override fun toString(): String {
        return label
    }

    companion object

    class Provider(val id: Int, val retryable: Boolean = false)

    /**
     * Text shown for a layer: a string resource, as HTML when [isHtml], or the [category] of
     * the layer.
     */
    class TileCacheInfo(val textResId: Int, val isHtml: Boolean = false) {

        var category: TileCacheCategory? = null
            private set

        constructor(category: TileCacheCategory) : this(-1) {
            this.category = category
        }

        fun getText(ctx: Context): CharSequence? = when {
            textResId == -1 -> null
            isHtml -> HtmlCompat.fromHtml(ctx.getString(textResId), HtmlCompat.FROM_HTML_MODE_LEGACY)
            else -> ctx.getString(textResId)
        }
    }

    open class LayerConfig(
        val baseUrl: String,
        val label: String,
        val localCacheName: String?,
        val imgFileExt: String?,
        val zoomMin: Int,
        val zoomMax: Int,
        val tileSize: Int,
        val usesLocalCache: Boolean,
        val hasAlpha: Boolean,
        val cachePath: String? = null
    ) {
        val fileExtension: String?
            get() = imgFileExt
    }

    interface TileLoadCallback {

        fun onLayerUpdated(layer: TiledMapLayer, url: String?)

        fun onLayerError(layer: TiledMapLayer, errorCode: ErrorCode, message: String?)

        enum class ErrorCode {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }
    }

    /**
     * The layer whose tiles are fetched into the tile cache once this layer is shown, null for a
     * layer without such a cache download.
     */
    open fun cacheInfo(ctx: Context): TiledMapLayer? = null

    /**
     * The directory of the layer's tiles when they lie outside the tile cache, else null.
     */
    val cachePath: String?
        get() = cacheDirPath

    /**
     * True when the layer keeps the tiles it loads in its cache.
     */
    val isCacheActive: Boolean
        get() = usesLocalCache && isCacheable

    /**
     * The area whose tiles are cached; null for no limit.
     */
    open fun getCacheConfig(): BoundingBox? = null

    /**
     * True when the tile's file is in the layer's cache directory.
     */
    fun hasTile(x: Long, y: Long, zoom: Int): Boolean {
        val ctx = appContext ?: return false
        return File(getFilePath(ctx), "$zoom/$x/$y${tileSuffix()}").exists()
    }

    /** The zoom a map that follows a position shows this layer at: its most detailed level. */
    fun getDefaultZoom(): Int = maxZoom
}

/**
 * The layer under the name the tile-cache classes use.
 */
typealias TileCacheInfo = TiledMapLayer
