package com.miberen.mapapp

import android.content.Context
import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.IOException

/**
 * Tile tasks that do not read the layer's own tile files.
 */
object TileTasks {

    /**
     * Gives the tile the picture of the asset [assetName], e.g. a blank tile for places the
     * layer does not cover.
     */
    class AssetTileTask(private val ctx: Context, tile: Tile, private val assetName: String) : TileTask(tile) {

        private lateinit var fsProvider: TileLoader
        private lateinit var loadCallback: TileCallback

        override fun bind(fsProvider: TileLoader, cb: TileCallback) {
            this.fsProvider = fsProvider
            this.loadCallback = cb
        }

        override fun run() {
            try {
                setRunning(true)
                val bmp = ctx.assets.open(assetName).use { BitmapFactory.decodeStream(it) }
                if (bmp != null) {
                    fsProvider.putTile(tile, TileResult(bmp))
                    fsProvider.notifyResult(loadCallback, 1, tile)
                } else {
                    fsProvider.notifyResult(loadCallback, 4, tile)
                }
            } catch (e: IOException) {
                Logger.e(e)
                fsProvider.notifyResult(loadCallback, 4, tile)
            } catch (e: OutOfMemoryError) {
                Logger.e(e)
                fsProvider.notifyOutOfMemory(loadCallback, tile)
            } finally {
                fsProvider.taskFinished(tile)
                setRunning(false)
            }
        }
    }
}
