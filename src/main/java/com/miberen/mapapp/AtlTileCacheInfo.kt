/*
 * Defines tile layers whose server address comes from an asynchronous loader keyed by a layer id,
 * plus a few layers with fixed addresses. loadAsync starts the loader. When the loader reports
 * finished, or reports a message while holding a non-blank base URL, createCache builds a
 * TileSource, and createTileUrl then delegates to it. Until that happens, cache is null and every
 * tile URL is null. Subclasses set names, extensions, zoom ranges and fallback addresses, and some
 * override createCache, the URL shape or the legend.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.geo.HtmlTextUtils
import app.geo.Logger
import legend.LegendImageItem
import legend.LegendItem
import legend.LegendLinkItem
import proj.ProjectionFactory

/**
 * The parent receives an empty base URL and a tile size of 256, because URLs come from cache
 * rather than from the parent.
 */
abstract class AtlTileCacheInfo(
    nameId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    overlay: Boolean,
    transparent: Boolean,
    atlId: String,
    private val fallbackUrl: String?
) : TiledMapLayer("", nameId, localCacheName, imgFileExt, maxZoomLevel, 256, overlay, transparent), MessageListener {

    /**
     * Built with this layer, the layer id and the fallback address; its baseURL drives createCache
     * and its isPending drives isReady.
     */
    private val source = TiledMapLayerLoader(this, atlId, fallbackUrl)
    private var initialized = true

    /**
     * Null until onFinished or onMessage builds it or setCache assigns it; while it is null,
     * createTileUrl yields null.
     */
    private var cache: TileSource? = null

    /**
     * Passes overlay true and, through the next constructor, transparent false.
     */
    constructor(
        nameId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        atlId: String,
        fallbackUrl: String?
    ) : this(nameId, localCacheName, imgFileExt, maxZoomLevel, true, atlId, fallbackUrl)

    /**
     * Fixes transparent to false; when the caller omits fallbackUrl, createCache can only use the
     * loader's base URL.
     */
    constructor(
        nameId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        overlay: Boolean,
        atlId: String,
        fallbackUrl: String? = null
    ) : this(nameId, localCacheName, imgFileExt, maxZoomLevel, overlay, false, atlId, fallbackUrl)

    /**
     * Yields an empty string when resolveTileUrl returns null, so callers always get a non-null
     * value.
     */
    override fun tileUrlOrEmpty(x: Long, y: Long, zoomLevel: Int) = resolveTileUrl(x, y, zoomLevel) ?: ""

    override fun createTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
        return cache?.getTileUrl(x, y, zoomLevel)
    }

    /**
     * Ready exactly when the loader no longer reports a pending load.
     */
    override fun isReady() = !source.isPending

    override fun loadAsync(ctx: Context, callback: TiledMapLayer.TileLoadCallback) = source.load(ctx, callback)

    /**
     * errMsg itself is not read; the cache is rebuilt only if the loader already has a non-blank
     * base URL, otherwise any existing cache is kept.
     */
    override fun onMessage(errMsg: String) {
        if (!source.baseURL.isNullOrBlank()) {
            cache = createCache()
        }
    }

    /**
     * Always rebuilds, so a finished load without a base URL falls back to fallbackUrl, or leaves
     * cache null when that is null too.
     */
    override fun onFinished() {
        cache = createCache()
    }

    /**
     * Prefers the loader's base URL over the constructor fallback and builds the source through
     * the factory under the type name osm.
     */
    protected open fun createCache(): TileSource? {
        val baseUrl = source.baseURL ?: fallbackUrl
        return if (baseUrl != null) {
            TileSourceFactory.createUrlBuilder("osm", baseUrl)
        } else {
            Logger.w("AtlTileCacheInfo: baseURL is null !!!")
            null
        }
    }

    protected fun getSource(): TiledMapLayerLoader {
        return this.source
    }

    fun getCache(): TileSource? {
        return this.cache
    }

    /**
     * Lets callers replace the source; assigning null makes every tile URL null until the next
     * rebuild.
     */
    fun setCache(cache: TileSource?) {
        this.cache = cache
    }

    /**
     * Overlay true, transparent false, maximum zoom 18, with a fixed fallback address used until
     * the loader supplies one.
     */
    open class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(
        R.string.osmMapnikName,
        "OsmMapnik",
        ".png",
        18,
        true,
        false,
        "osm",
        "http://203.0.113.10/osm/"
    ) {

        private val termsUrl = "https://openstreetmap.org/copyright"

        /**
         * Appends tileSuffix() to the URL built by the cache; a null URL stays null.
         */
        override fun createTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
            return super.createTileUrl(x, y, zoomLevel)?.let { "${it}${tileSuffix()}" }
        }

        override fun createLegendView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View =
            inflater.inflate(R.layout.line_small, parent, false).also {
                it.findViewById<TextView>(R.id.line1).text = "© OpenStreetMap"
                it.findViewById<TextView>(R.id.line2).run {
                    this.text = HtmlTextUtils.fromHtml("<a href=\"$termsUrl\">(Terms)</a>")
                    isClickable = true
                    // Without this movement method the anchor renders but does not respond to
                    // taps.
                    movementMethod = LinkMovementMethod.getInstance()
                }
            }

        override fun getLegendItems(ctx: Context): List<Any>? = listOf(
            LegendItem(ctx.getString(R.string.copyright), termsUrl)
        )
    }

    /**
     * Transparent overlay with the .atlp extension, shown only from zoom 9 to 14; with no fallback
     * address, its tiles need the loader's base URL.
     */
    class AtlContourLinesOverlay : AtlTileCacheInfo(
        R.string.contourLinesName,
        "olConourLines",
        ".atlp",
        14,
        true,
        true,
        "atlOlCl",
        null
    ) {
        init {
            minZoom = 9
        }
    }

    /**
     * Uses the seven-argument constructor, so transparent is false; init sets isOverlay again and
     * limits zoom to the range 11 to 17.
     */
    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo(
        R.string.openSeaMapName,
        "OpenSeaMap",
        ".png",
        17,
        true,
        "oseam",
        "http://t1.openseamap.org/seamark/"
    ) {

        init {
            minZoom = 11
            isOverlay = true
        }

        /**
         * Same suffix handling as the base map layer above.
         */
        override fun createTileUrl(x: Long, y: Long, zoomLevel: Int): String? =
            super.createTileUrl(x, y, zoomLevel)?.let { "$it${tileSuffix()}" }

        override fun getLegendItems(ctx: Context): List<Any>? = listOf(
            LegendImageItem("http://map.openseamap.org/legend.php?page=harbour")
        )
    }

    /**
     * Transparent overlay up to zoom 15 with no fallback address; it adds nothing to the base
     * behaviour.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(
        R.string.hillshadingName,
        "HillshadingV3",
        ".atlp",
        15,
        true,
        true,
        "atlhll",
        null
    )

    /**
     * Extends TiledMapLayer directly and builds URLs from its fixed baseUrl, with no loader and no
     * cache object.
     */
    abstract class YandexBaseTileLayer(
        baseUrl: String,
        nameId: Int,
        localCacheName: String,
        imgExt: String,
        maxZoom: Int
    ) : TiledMapLayer(
        baseUrl,
        nameId,
        localCacheName,
        imgExt,
        maxZoom
    ) {
        init {
            // EPSG:3395 is the ellipsoidal World Mercator projection, not the spherical one common
            // to web tiles; these layers are also hidden from the layer list.
            projection = ProjectionFactory.fromEpsgCode(3395)
            isVisibleInList = false
        }

        /**
         * Tiles of these layers are reported as not cacheable.
         */
        override val isCacheable: Boolean
            get() = false

        /**
         * The base URL already carries a query, so parameters are appended with &; for x=3, y=5
         * and zoom 4, the tail is &x=3&y=5&z=4&lang=ru_RU. Every URL is logged at debug level.
         */
        override fun createTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
            val baseUrl = baseUrl ?: return null

            return StringBuilder(baseUrl).apply {
                append("&x=$x")
                append("&y=$y")
                append("&z=$zoomLevel")
                append("&lang=ru_RU")
            }.toString().also {
                Logger.d("tile url: $it")
            }
        }

        override fun createLegendView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View =
            inflater.inflate(R.layout.legend_yandex, parent, false)

        override fun getAttribution(ctx: Context): TiledMapLayer.TileCacheInfo = TiledMapLayer.TileCacheInfo(
            R.string.yandexAttribution,
            true
        )

        /**
         * Wraps the attribution in a link item that points at the provider's map site.
         */
        override fun getLegendItems(ctx: Context): List<Any>? {
            return listOf(
                LegendLinkItem(getAttribution(ctx), "https://yandex.ru/maps/")
            )
        }
    }

    class YandexMapTiledMapLayer : YandexBaseTileLayer(
        "https://core-renderer-tiles.maps.yandex.net/tiles?l=map",
        R.string.yandexMapName,
        "yandex_map",
        ".jpeg",
        19
    )

    class YandexSatTiledMapLayer : YandexBaseTileLayer(
        "https://sat01.maps.yandex.net/tiles?l=sat",
        R.string.yandexSatName,
        "yandex_sat",
        ".jpeg",
        19
    )

    /**
     * Fixes the extension to .png, overlay to true and transparent to false; the createCache below
     * uses only the loader's base URL, not fallbackUrl.
     */
    abstract class KeyedTileCacheInfo protected constructor(
        nameId: Int,
        localCacheName: String,
        maxZoomLevel: Int,
        atlId: String,
        fallbackUrl: String
    ) : AtlTileCacheInfo(nameId, localCacheName, ".png", maxZoomLevel, true, false, atlId, fallbackUrl) {

        /**
         * Resolves a fixed template on every call; a UrlTemplateException is logged and swallowed,
         * so cache creation still goes ahead.
         */
        private fun buildKey() : String {
            return try {
                UrlTemplate.resolve("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void")!!
            } catch (e: UrlTemplate.UrlTemplateException) {
                Logger.e(e)
                ""
            }
        }

        /**
         * Returns null with a warning when the loader has no base URL yet, which leaves all tile
         * URLs null.
         */
        override fun createCache(): TileSource? {
            return getSource().baseURL?.let {
                TileUrlBuilder.OsmUrlBuilder(it, buildKey())
            } ?: run {
                Logger.w("AtlTileCacheInfo: baseURL is null !!!")
                null
            }
        }

    }

    /**
     * The keyed layers differ only in name, cache name, layer id, fallback address and attribution
     * text.
     */
    class LandscapeTCInfo : KeyedTileCacheInfo(
        R.string.landscapeName,
        "TFLandscape",
        18,
        "tfLS",
        "https://tile.thunderforest.com/landscape/"
    ) {

        override fun getLegendItems(ctx: Context): List<Any>? = listOf(
            LegendItem(ctx.getString(R.string.landscapeAttribution))
        )

    }

    class OCMTCInfo : KeyedTileCacheInfo(
        R.string.openCycleMapName,
        "OpenCycle",
        18,
        "tfOcm",
        "https://tile.thunderforest.com/cycle"
    ) {
        override fun getLegendItems(ctx: Context): List<Any>? = listOf(
            LegendItem(ctx.getString(R.string.openCycleMapAttribution))
        )
    }

    class OutdoorsTCInfo : KeyedTileCacheInfo(
        R.string.outdoorsName,
        "TfOutdoors",
        18,
        "tfOutd",
        "https://tile.thunderforest.com/outdoors"
    ) {
        override fun getLegendItems(ctx: Context): List<Any>? = listOf(
            LegendItem(ctx.getString(R.string.outdoorsAttribution))
        )
    }

    /**
     * Uses the six-argument constructor: overlay true, transparent false, maximum zoom 17.
     */
    class OpenTopoMapsTileCacheInfo : AtlTileCacheInfo(
        R.string.openTopoMapName,
        "OpenTopoMap",
        ".png",
        17,
        "otm",
        "https://tile.opentopomap.org/"
    ) {

        override fun getAttribution(ctx: Context): TiledMapLayer.TileCacheInfo = TiledMapLayer.TileCacheInfo(
            R.string.openTopoMapAttribution
        )

        /**
         * The loader's base URL is used here, or the fallback given to the constructor if it is null.
         */
        override fun createCache(): TileSource =
            TileUrlBuilder.OsmUrlBuilder(getSource().baseURL ?: "https://tile.opentopomap.org/", ".png")

        /**
         * Links the attribution to the provider's about page.
         */
        override fun getLegendItems(ctx: Context): List<Any>? = listOf(
            LegendLinkItem(
                getAttribution(ctx),
                "https://opentopomap.org/about#verwendung"
            )
        )
    }
}
