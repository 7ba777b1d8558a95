/*
 * Serves map tiles from files in a local cache directory instead of from the network. The layer
 * stays marked init-pending until initialize succeeds. initialize builds the path builder that
 * every tile URL and tile task relies on. Tiles are loaded from the resulting file paths by
 * FileTileLoader, and the layer reports itself as offline-only.
 */
package com.miberen.mapapp

import android.content.Context
import geo.LocalPathBuilder
import geo.PathBuilder
import java.io.File

/**
 * [TiledMapLayer] implementation for local cache.
 */
class LocalCacheLayer : TiledMapLayer() {

    /**
     * Set only in initialize, so building a tile path before a successful initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var localPathBuilder: PathBuilder

    /**
     * Never changed, so isReady always returns true, even while init is pending.
     */
    private var ready = true

    init {
        baseUrl = null
        tileSize = 256
        setInitPending(true)
    }

    private fun buildLocalPath(x: Long, y: Long, zoom: Int): String {
        return localPathBuilder.format(x, y, zoom)
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String {
        return buildLocalPath(x, y, zoom)
    }

    /**
     * Null means there is no fallback source; the same holds for getAlternativeTileUrl.
     */
    override fun getFallbackTileUrl(x: Long, y: Long, zoom: Int): String? {
        return null
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, log: MessageLog?) {
        super.initialize(ctx, initConfig, log)
        // With no cachePath, the method returns early, which leaves init pending and the path
        // builder unset.
        val basedirPath = initConfig.cachePath ?: run {
            log?.addError("An error occurred", "The path to the cache is not set!")
            return
        }
        val basedir = File(basedirPath)
        // A missing directory is only logged; initialization still goes on and tiles will simply
        // fail to load.
        if (!basedir.exists()) {
            log?.addError("An error occurred", "The given dir ${basedir.absolutePath} does not exist!")
        }
        setCachePath(basedirPath)
        setOfflineAvailable(true)
        setOnlineAvailable(false)
        val sb = StringBuilder(basedirPath)
        // Ensures a trailing separator: "/sdcard/tiles" becomes "/sdcard/tiles/", while a path
        // ending in "/" or "\" is kept as is.
        if (!basedirPath.endsWith("\\") && !basedirPath.endsWith("/")) {
            sb.append("/")
        }
        val basedirPathWithSeparator = sb.toString()
        val fn = initConfig.fileExtension
        localPathBuilder = LocalPathBuilder.Default(
            basedirPathWithSeparator,
            fn
        )
        // Cleared only after the path builder exists.
        setInitPending(false)
    }

    override fun isReady(): Boolean {
        return ready
    }

    override fun createTileTask(tile: Tile): TileTask {
        val fPath = buildLocalPath(tile.x, tile.y, tile.zoom)
        val tmpFile = File(fPath)
        return FileTileLoader(tile, tmpFile)
    }

    override fun needsNetwork() = false

    override fun getAlternativeTileUrl(x: Long, y: Long, zoom: Int): String? {
        return null
    }

}
