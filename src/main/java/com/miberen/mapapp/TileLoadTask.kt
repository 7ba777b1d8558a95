/*
 * Checks one tile as a task: it resolves the tile's file under the root folder, asks the overlay
 * to validate it, and reports the outcome through the callback.
 */
package com.miberen.mapapp

import app.geo.Logger
import java.io.File

class TileLoadTask(
    tile: Tile, fRoot: File,
    private val renderer: TileOverlay,
    callback: TileLoadBase.TileLoadCallback
) : TileLoadBase(tile, fRoot, callback) {

    /**
     * A missing file, a failed check and any thrown exception all end in onTileError, and every
     * callback is skipped once the task is cancelled.
     */
    override fun run() {
        try {
            val f = tile.getTileFile(fRoot)
            if (f != null) {
                if (renderer.checkTileFile(tile.column, tile.row, tile.zoom, f)) {
                    if (!isCancelled) {
                        // The file length is narrowed to Int for the report.
                        callback.onTileLoaded(tile, f.length().toInt(), source)
                    }
                } else {
                    if (!isCancelled) {
                        callback.onTileError(tile)
                    }
                }
            } else {
                if (!isCancelled) {
                    callback.onTileError(tile)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
            if (!isCancelled) {
                callback.onTileError(tile)
            }
        }
    }
}
