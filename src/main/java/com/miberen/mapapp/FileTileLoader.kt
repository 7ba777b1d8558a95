/*
 * Decodes a tile bitmap from a file and reports the outcome to the loader passed to bind, which
 * must run before run because both lateinit fields are used there. The loader stores any decoded
 * bitmap, then gets finish with code 1 after reading or 2 for a missing file, or fail on
 * out-of-memory, and release afterwards.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.logError
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * Load and decode a [Tile] from a file.
 */
class FileTileLoader(
    tile: Tile,
    private val file: File?
): TileTask(tile) {

    private lateinit var loadCallback: TileCallback
    private lateinit var fsProvider: TileLoader

    override fun bind(fsProvider: TileLoader, cb: TileCallback) {
        this.fsProvider = fsProvider
        loadCallback = cb
    }

    override fun run() {
        // A null file returns before any finish, fail or release call.
        if (file == null) return

        try {
            val fis = FileInputStream(file)
            fis.use {
                val bmp = BitmapFactory.decodeStream(fis)
                if (bmp != null) {
                    fsProvider.putTile(tile, TileResult(bmp))
                }
            }
            // Code 1 is sent even when decoding returned null.
            fsProvider.finish(loadCallback, 1, tile)
        } catch (fnf: FileNotFoundException) {
            fnf.logError()
            fsProvider.finish(loadCallback, 2, tile)
        } catch (oom: OutOfMemoryError) {
            oom.logError()
            fsProvider.fail(loadCallback, tile)
        } finally {
            fsProvider.release(tile)
        }
    }
}
