/*
 * Downloads run one after another on a single background thread. start checks the destination
 * folder, registers a fresh progress record under the file path and queues the copy, returning
 * before any byte is read. Callers such as the download dialog poll progressOf with a request,
 * matched only by its file path, so a later start for the same path replaces the earlier record.
 */
package com.miberen.mapapp.download

import android.content.Context
import app.geo.Logger
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Runs downloads on a background thread, writing each to its request's file, and keeps the
 * progress of every request it started.
 */
class DownloadStarter private constructor() {

    class Result(val success: Boolean, val message: String?)

    /** Bytes so far, the whole length (-1 unknown) and the end (null while running, else the error or ""). */
    class Progress {
        @Volatile var bytes = 0L
        @Volatile var length = -1L
        @Volatile var error: String? = null
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val progress = ConcurrentHashMap<String, Progress>()

    fun progressOf(req: DownloadRequest): Progress? = progress[req.filePath]

    fun start(ctx: Context, req: DownloadRequest): Result {
        val file = File(req.filePath)
        val dir = file.parentFile
        // Fails at once, with no progress registered, when the file has no parent folder or the
        // folder neither exists nor can be created.
        if (dir == null || !(dir.isDirectory || dir.mkdirs())) return Result(false, "Cannot write to $dir")
        val p = Progress()
        progress[req.filePath] = p
        executor.execute {
            try {
                val conn = URL(req.url).openConnection()
                p.length = conn.contentLengthLong
                conn.getInputStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(16384)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Only this worker thread adds to bytes; the volatile fields let the
                            // polling main thread see the counts.
                            p.bytes += n
                        }
                    }
                }
                // An empty error marks success. On failure the partial file is deleted, and the
                // error becomes the exception's message, or its class name when there is no
                // message.
                p.error = ""
            } catch (e: Exception) {
                Logger.e(e)
                file.delete()
                p.error = e.message ?: e.javaClass.simpleName
            }
        }
        return Result(true, null)
    }

    companion object {
        private val instance by lazy { DownloadStarter() }

        fun getInstance(ctx: Context): DownloadStarter = instance
    }
}
