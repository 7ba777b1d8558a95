package com.miberen.mapapp

import app.geo.Logger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one tile from the layer's tile address into its cache file below [fRoot] and reports
 * the result to [callback].
 */
open class TileLoadBase(
    protected val tile: Tile,
    protected val fRoot: File,
    protected val callback: TileLoadBase.TileLoadCallback
) : Runnable {

    /**
     * Once set, no result is reported.
     */
    @Volatile
    var isCancelled = false

    /**
     * Where the tile came from: 1 downloaded, 0 otherwise.
     */
    protected var source = 0

    override fun run() {
        try {
            val f = tile.getTileFile(fRoot)
            val url = tile.url
            if (f == null || url.isEmpty()) {
                if (!isCancelled) callback.onTileError(tile)
                return
            }
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, "${f.name}.dwn")
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    if (!isCancelled) callback.onTileError(tile)
                    return
                }
                conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            } finally {
                conn.disconnect()
            }
            if (isCancelled || !tmp.renameTo(f)) {
                tmp.delete()
                if (!isCancelled) callback.onTileError(tile)
                return
            }
            source = 1
            callback.onTileLoaded(tile, f.length().toInt(), source)
        } catch (e: Exception) {
            Logger.logException(e)
            if (!isCancelled) callback.onTileError(tile)
        }
    }

    /**
     * Receives the outcome of a tile load.
     */
    interface TileLoadCallback {
        fun onTileLoaded(tile: Tile, size: Int, source: Int)

        fun onTileError(tile: Tile)
    }
}
