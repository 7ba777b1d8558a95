/*
 * Tile layer backed by an MBTiles SQLite database that substitutes a bundled asset image for tiles
 * outside the database bounds. createTileTask returns null until the layer is ready, returns an
 * AssetTileTask for out-of-range tiles, and otherwise returns an MBTilesTileTask that reads the
 * bitmap from the open database. The task must be bound to a TileLoader and a callback before run.
 * run stores any bitmap in the loader, reports 1 on success and 2 for a missing bitmap or an
 * exception, and signals taskFinished in its finally block.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.geo.Logger

/**
 * Tiles based on a MBTiles database file. Includes information about if a requested tile is in
 * or OOB (out of bounds) in terms of the overall bounds of the sqlite database content.
 */
class MBTilesTCInfo : MBTilesLayer() {
    override fun createTileTask(tile: Tile): TileTask? {
        if (isReady()) {
            return if (false == isTileInRange(tile.x, tile.y, tile.zoom)) {
                TileTasks.AssetTileTask(getAppContext()!!, tile, "tile_oob_white_256.png")
            } else {
                val db = database
                // A null database yields no task, the same result as a layer that is not ready.
                if (db != null) MBTilesTileTask(db, tile) else null
            }
        }
        return null
    }

    override fun isTileInRange(x: Long, y: Long, zoom: Int): Boolean {
        // When no bounds are known, every tile counts as in range.
        return getBounds()?.let { isTileInBounds(it, x, y, zoom) } ?: true
    }

    private class MBTilesTileTask(private var db: SQLiteDatabase, tile: Tile) : TileTask(tile) {

        private lateinit var fsProvider: TileLoader
        private lateinit var loadCallback: TileCallback

        private val bitmapReader = TileDbReader()

        override fun bind(fsProvider: TileLoader, cb: TileCallback) {
            this.fsProvider = fsProvider
            this.loadCallback = cb
        }

        override fun run() {
            try {
                setRunning(true)
                val b = bitmapReader.loadTileBitmapFor(db, getTile())
                if (b != null) {
                    fsProvider.putTile(getTile(), TileResult(b))
                    fsProvider.notifyResult(loadCallback, 1, getTile())
                } else {
                    fsProvider.notifyResult(loadCallback, 2, getTile())
                }
            } catch (e: Exception) {
                Logger.logError(e)
                fsProvider.notifyResult(loadCallback, 2, getTile())
            } catch (e: OutOfMemoryError) {
                Logger.logError(e)
                fsProvider.notifyOutOfMemory(loadCallback, getTile())
            } finally {
                fsProvider.taskFinished(getTile())
                setRunning(false)
            }
        }
    }
}
