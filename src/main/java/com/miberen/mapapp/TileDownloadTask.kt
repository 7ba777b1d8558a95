/*
 * Downloads one map tile over HTTP for a TileLoader, checks that it decodes as a bitmap, stores it
 * in the loader and on disk, and reports the outcome to a TileCallback. run wraps downloadTile.
 * Unless the task was cancelled, it sends status 1 on success and 4 on any failure. It always
 * calls finishTile and clears the loaded flag at the end. tileFile is shared so that run can
 * delete a partial file after an exception.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class TileDownloadTask(
    private val executor: TileLoader,
    tile: Tile,
    private val callback: TileCallback) : TileTask2(tile) {

    private val sourceKey = executor.sourceKey
    private var tileFile: File? = null

    override fun run() {
        try {
            setLoaded(true)

            if (downloadTile(tile)) {
                if (!isCancelled) {
                    executor.notifyCallback(callback, 1, tile)
                }
            } else {
                if (!isCancelled) {
                    executor.notifyCallback(callback, 4, tile)
                }
            }
        } catch (e: SocketTimeoutException) {
            Logger.logException(e)
            if (!isCancelled) {
                executor.notifyCallback(callback, 4, tile)
            }
        } catch (e: Exception) {
            Logger.logException(e)
            if (tileFile != null && tileFile!!.exists()) {
                tileFile!!.delete()
            }
            if (!isCancelled) {
                executor.notifyCallback(callback, 4, tile)
            }
        } finally {
            executor.finishTile(tile)
            setLoaded(false)
        }
    }

    private fun downloadTile(tile: Tile): Boolean {
        var success = false
        val conn = URL(tile.url).openConnection() as HttpURLConnection
        try {
        conn.connectTimeout = 5000
        conn.readTimeout = 10000

        if (tile.layer.isSecure && conn is HttpsURLConnection) {
            applySslSocketFactory(conn)
        }
        // Reading responseCode sends the request; the code is kept for the error entry written
        // below.
        val responseCode = conn.responseCode

        tileFile = executor.getTileFile(tile)

        val file = tileFile
        // If the loader gives no file, nothing is read and no error entry is stored.
        if (file != null) {
            // Data goes to a sibling .dwn file first, so the real tile path only receives a file
            // that decoded.
            val tmfNFile = File(file.parentFile, "${file.name}.dwn")
            try {
                // For a 4xx or 5xx reply, inputStream throws; the catch below logs it and success
                // stays false.
                conn.inputStream.use { inputStream ->
                    FileOutputStream(tmfNFile).use { outputStream ->
                        inputStream.copyTo(
                            outputStream,
                            DEFAULT_BUFFER_SIZE
                        )
                    }
                }

                FileInputStream(tmfNFile).use { fis ->

                    val bitmap = BitmapFactory.decodeStream(fis)

                    if (bitmap == null) {
                        Logger.logWarning(Logger.defaultTag, "Deleted corrupted tile ${tmfNFile.absolutePath}")
                    } else {
                        executor.putTile(tile, TileResult(bitmap))
                        success = true
                    }
                }
                if (success) {
                    tmfNFile.renameTo(file)
                } else {
                    tmfNFile.delete()
                }
            } catch (e: Exception) {
                Logger.logException(e)
            } finally {
                // A cancelled task deletes both files, even after a successful download.
                if (isCancelled) {
                    if (file.exists()) {
                        file.delete()
                    }
                    if (tmfNFile.exists()) {
                        tmfNFile.delete()
                    }
                }

                // With NoRetry, a failure is cached as Error_Retrieve with lastUsed set to the
                // HTTP code; for example, a 404 reply stores an entry whose lastUsed is 404.
                if (!success && tile.layer.retryMode == TiledMapLayer.RetryMode.NoRetry) {
                    val fillCt = TileResult(TileResult.TileStatus.Error_Retrieve)
                    fillCt.lastUsed = responseCode
                    executor.putTile(tile, fillCt)
                }
            }
        }
        } finally {
            conn.disconnect()
        }
        return success
    }

    private fun applySslSocketFactory(conn: HttpsURLConnection) {
        try {
            // A failure here is only logged, and the request continues with the connection's
            // default factory.
            conn.sslSocketFactory = executor.sslContext.socketFactory
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }
}
