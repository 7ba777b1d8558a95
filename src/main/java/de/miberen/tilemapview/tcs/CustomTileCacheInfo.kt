/*
 * Tile cache whose tile URLs come from a TileSource built from the URL scheme, base URL and cache
 * name of a TileCacheInitConfig. initialize must run first: it creates the URL builder, takes the
 * projection and minimum zoom from it, and stores the config and the cache bounding box. Tiles
 * missing from an active cache are fetched into the cache path by a TileFetchTask; all other tiles
 * go to the base class.
 */
package de.miberen.tilemapview.tcs

import android.content.Context
import model.BoundingBox
import app.geo.Logger
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.Tile
import com.miberen.mapapp.TileCacheInfo
import com.miberen.mapapp.TileFetchTask
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.TileSourceFactory
import com.miberen.mapapp.TileTask
import com.miberen.mapapp.TiledMapLayer
import kotlin.math.max

/**
 * [TileCacheInfo] that builds its tile URLs from a configurable URL scheme.
 */
class CustomTileCacheInfo : TileCacheInfo() {

    private var pendingCacheConfig: BoundingBox? = null
    /**
     * pendingCacheConfig is still null when this runs, so the box starts as the default until
     * initialize replaces it.
     */
    private var cacheConfig: BoundingBox = pendingCacheConfig ?: BoundingBox.createDefault()
    lateinit var urlBuilder: TileSource
        private set

    /** The config the layer was set up with; the layer store keeps its scheme, suffix and extension. */
    var config: TileCacheInitConfig? = null
        private set

    protected fun setCacheConfig(config: BoundingBox?) {
        throw AbstractMethodError()
    }

    override fun getCacheConfig(): BoundingBox {
        return cacheConfig
    }

    override fun getTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
        // Each URL is logged before it is returned; this throws if called before initialize has
        // set urlBuilder.
        return urlBuilder.getTileUrl(x, y, zoomLevel).also {
            Logger.i(it)
        }
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, e: MessageLog?) {
        super.initialize(ctx, initConfig, e)

        val cfg = initConfig as? TileCacheInitConfig
                ?: throw IllegalArgumentException("init config must be of type CustomTCInitConfig!")

        urlBuilder = TileSourceFactory.createUrlBuilder(cfg.urlScheme, cfg.baseUrl, cfg.cacheName)
        config = cfg

        projection = urlBuilder.projection
        // The larger minimum wins: a config minimum of 3 and a source minimum of 5 give 5.
        minZoom = max(cfg.zoomMin, urlBuilder.minZoom)
        pendingCacheConfig = cfg.cacheConfig
        cacheConfig = cfg.cacheConfig
    }

    override fun createTileTask(tile: Tile): TileTask? {
        return if (isCacheActive && !hasTile(tile.x, tile.y, tile.zoom)) {
            // Throws if appContext is null.
            TileFetchTask(appContext!!, tile, cachePath)
        } else {
            super.createTileTask(tile)
        }
    }

    /**
     * Layer config carrying the URL scheme and cache settings of a [CustomTileCacheInfo].
     */
    class TileCacheInitConfig(
            val urlScheme: String,
            baseUrl: String?,
            val cacheName: String?,
            label: String,
            localCacheName: String,
            copyright: String?,
            config: BoundingBox?,
            zoomMin: Int, zoomMax: Int, zoomDefault: Int,
            isOverlay: Boolean, isHidden: Boolean)
        : TiledMapLayer.LayerConfig(baseUrl ?: "", label, localCacheName, copyright, zoomMin, zoomMax, zoomDefault, isOverlay, isHidden) {

        /**
         * A null box becomes the default box, so cacheConfig is never null.
         */
        val cacheConfig: BoundingBox = config ?: BoundingBox.createDefault()
    }
}
