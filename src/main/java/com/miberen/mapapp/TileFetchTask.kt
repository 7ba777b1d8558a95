package com.miberen.mapapp

import android.content.Context
import android.graphics.BitmapFactory
import app.geo.HttpClient
import app.geo.Logger
import app.geo.NetworkUtils
import java.io.File

/**
 * Brings a tile of a caching layer into its cache: downloads the tile's file when it is missing
 * (and the network is there), then reads it. [cachePath] is the directory of the layer's tiles
 * when they lie outside the tile cache, else null.
 */
class TileFetchTask(private val ctx: Context, tile: Tile, private val cachePath: String?) : TileTask(tile) {

    private lateinit var fsProvider: TileLoader
    private lateinit var loadCallback: TileCallback

    override fun setup(fsProvider: TileLoader, cb: TileCallback) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {
        try {
            val f = cachePath?.let { File(it, "${tile.zoom}/${tile.x}/${tile.y}${tile.layer.tileSuffix()}") }
                ?: fsProvider.getTileFile(tile)
            if (f != null && !f.exists() && tile.url.isNotEmpty() && NetworkUtils.isNetworkAvailable(ctx)) {
                f.parentFile?.mkdirs()
                if (HttpClient().downloadFile(tile.url, f) == null) f.delete()
            }
            val bmp = if (f != null && f.exists()) BitmapFactory.decodeFile(f.path) else null
            if (bmp != null) {
                fsProvider.storeTile(tile, TileResult(bmp))
                fsProvider.notifyCallback(loadCallback, 1, tile)
            } else {
                fsProvider.notifyCallback(loadCallback, 4, tile)
            }
        } catch (ex: OutOfMemoryError) {
            Logger.e(ex)
            fsProvider.handleOutOfMemory(loadCallback, tile)
        } finally {
            fsProvider.taskFinished(tile)
        }
    }
}
