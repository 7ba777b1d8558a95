/*
 * Loads one tile's bitmap from the file that the TileLoader returns for it, passes a decoded
 * bitmap to storeTile and removes files that fail to decode. setup must run before run, because
 * both fields are lateinit. run then reports the outcome through notifyCallback or
 * handleOutOfMemory and calls taskFinished.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.FileNotFoundException
import java.io.IOException

/**
 * File based tile loading task.
 */
open class FileTileLoader2(tile: Tile) : TileTask(tile) {

    protected lateinit var fsProvider: TileLoader
    protected lateinit var loadCallback: TileCallback

    override fun setup(fsProvider: TileLoader, cb: TileCallback) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    /**
     * When getTileFile returns null, nothing is reported and taskFinished is not called.
     */
    override fun run() {

        val f = fsProvider.getTileFile(tile)
        if (f != null) {
            try {
                val deleteCorrupt = f.inputStream().use {
                    val bmp = BitmapFactory.decodeStream(it)

                    if (bmp == null) {
                        Logger.i(Logger.TAG, "Deleted corrupted tile " + f.absolutePath)
                        true
                    } else {
                        fsProvider.storeTile(tile, TileResult(bmp))
                        false
                    }
                }

                // Deletion waits until use has closed the stream, and a decode failure still
                // reports code 1 below.
                if (deleteCorrupt && f.delete()) Logger.i(Logger.TAG, "Tile file deleted !!")

                fsProvider.notifyCallback(loadCallback, 1, tile)
            } catch (ex: FileNotFoundException) {
                Logger.e(ex)
                fsProvider.notifyCallback(loadCallback, 2, tile)
            } catch (ex: IOException) {
                Logger.e(ex)
                fsProvider.notifyCallback(loadCallback, 2, tile)
            } catch (ex: OutOfMemoryError) {
                Logger.e(ex)
                fsProvider.handleOutOfMemory(loadCallback, tile)
            } finally {
                fsProvider.taskFinished(tile)
            }
        }
    }
}
