/*
 * Task that checks one tile's output file through the tile source's overlay and reports status 3
 * on success or 4 on failure, unless cancelled.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.logError
import java.io.File

class TileDownloadTask2(
        ctx: Context,
        private val retriever: TileLoader,
        tile: Tile,
        private val outFile: File,
        private val callback: TileCallback) : TileTask2(tile) {

    private val tileWriter = tile.source.createOverlay(ctx)

    override fun run() {
        try {
            setLoaded(true)
            // If the source has no overlay, the check counts as a failure.
            val res = tileWriter?.checkTileFile(tile.x, tile.y, tile.zoom, outFile) ?: false
            if (!isCancelled) retriever.notifyResult(callback, if (res) 3 else 4, tile)
        } catch (e: Exception) {
            logError(e)
            if (!isCancelled) retriever.notifyResult(callback, 4, tile)
        } finally {
            // The tile is released and the loaded flag cleared on every path, including
            // exceptions.
            retriever.release(tile)
            setLoaded(false)
        }
    }
}
