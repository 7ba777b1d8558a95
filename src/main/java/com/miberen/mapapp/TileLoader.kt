package com.miberen.mapapp

import android.content.Context
import app.geo.SslContexts
import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

/**
 * Gives the map view the bitmaps of its tiles. A tile not held in memory is read from its cache
 * file; a missing file is downloaded (or rendered by the layer's [TileOverlay]) unless the
 * loader is offline. Results reach [Config.callback] with the codes of [TileCallback].
 */
class TileLoader(private val config: Config) {

    class Config(
        val ctx: Context,
        val capacity: Int,
        val fileRoot: File,
        val cacheDir: File,
        val callback: TileCallback
    )

    private val tiles = LruMap(maxOf(config.capacity, 1))

    private val pending = HashMap<String, Future<*>>()

    /** The request whose task runs on this thread: a task's report and end concern only its own. */
    private val running = ThreadLocal<Future<*>>()

    private val missing = HashSet<String>()

    private val fileExecutor = newExecutor(2)

    private val netExecutor = newExecutor(4)

    private var offline = false

    private var viewportZoom = -1

    var sourceKey: String? = null

    val sslContext: SSLContext by lazy { SslContexts.createTrustAllContext() }

    private val fileCallback = object : TileCallback {
        override fun handleMessage(type: Int, tile: Tile) {
            if (type == 2) {
                synchronized(pending) { missing.add(tile.getKey()) }
            } else {
                config.callback.handleMessage(type, tile)
            }
        }
    }

    fun setOffline(offline: Boolean) {
        this.offline = offline
    }

    /**
     * The tile in memory, or null after a load has been started (or is running) for it.
     */
    fun loadTile(ctx: Context, tile: Tile): TileResult? {
        val key = tile.getKey()
        synchronized(pending) {
            tiles[key]?.let { return it }
            if (pending.containsKey(key)) return null
        }
        val layer = tile.layer
        // a layer from a server reads its cached tiles before (or without) the server's answer
        if (!layer.isReady() && !layer.needsNetwork() || !layer.isTileInRange(tile.x, tile.y, tile.zoom)) return null
        val task = layer.createTileTask(tile) ?: return null
        task.setup(this, fileCallback)
        submit(fileExecutor, key, FutureTask<Any?>(task, null))
        return null
    }

    private fun startRemoteTask(tile: Tile): Boolean {
        val layer = tile.layer
        val task = layer.createTask(tile, this, config.callback) ?: when {
            layer.needsNetwork() ->
                if (offline || tile.url.isEmpty()) null else TileDownloadTask(this, tile, config.callback)
            layer.createOverlay(config.ctx) != null ->
                getTileFile(tile)?.let { TileDownloadTask2(config.ctx, this, tile, it, config.callback) }
            else -> null
        }
        if (task == null) return false
        submit(netExecutor, tile.getKey(), MtFutureTask(task))
        return true
    }

    private fun submit(executor: ThreadPoolExecutor, key: String, future: FutureTask<*>) {
        synchronized(pending) { pending[key] = future }
        executor.execute { running.set(future); future.run(); running.remove() }
    }

    fun putTile(tile: Tile, result: TileResult) {
        synchronized(pending) { tiles[tile.getKey()] = result }
    }

    fun storeTile(tile: Tile, result: TileResult) = putTile(tile, result)

    /**
     * The cache file of the tile (its directory is created). Layers that must not be cached
     * keep their tiles in the app's cache directory.
     */
    fun getTileFile(tile: Tile): File? {
        val root = if (tile.layer.isCacheable) config.fileRoot else config.cacheDir
        return tile.getTileFile(root)?.also { f ->
            f.parentFile?.let { if (!it.exists()) it.mkdirs() }
        }
    }

    /**
     * A tile's result ends its request (a missing file, 2, still goes on): the map may ask for the
     * tile again at once, e.g. to load a rendered tile's file (3).
     */
    fun notifyCallback(cb: TileCallback, code: Int, tile: Tile) {
        if (code != 2 || cb !== fileCallback) synchronized(pending) { pending.remove(tile.getKey(), running.get()) }
        cb.handleMessage(code, tile)
    }

    fun notifyResult(cb: TileCallback, code: Int, tile: Tile) = notifyCallback(cb, code, tile)

    fun finish(cb: TileCallback, code: Int, tile: Tile) = notifyCallback(cb, code, tile)

    /**
     * Memory ran out while decoding: the tiles held are dropped and the request fails.
     */
    fun handleOutOfMemory(cb: TileCallback, tile: Tile) {
        clearTiles()
        notifyCallback(cb, 4, tile)
    }

    fun fail(cb: TileCallback, tile: Tile) = handleOutOfMemory(cb, tile)

    fun notifyOutOfMemory(cb: TileCallback, tile: Tile) = handleOutOfMemory(cb, tile)

    /**
     * Ends the request of the tile; a tile found without file goes on to download or rendering.
     */
    fun taskFinished(tile: Tile) {
        val key = tile.getKey()
        val wasMissing = synchronized(pending) {
            // a request started for the tile since (from the report of this one) stays
            if (pending[key] === running.get()) pending.remove(key)
            missing.remove(key)
        }
        if (wasMissing && !startRemoteTask(tile)) {
            config.callback.handleMessage(2, tile)
        }
    }

    fun release(tile: Tile) = taskFinished(tile)

    fun finishTile(tile: Tile) = taskFinished(tile)

    fun pendingCount(): Int = synchronized(pending) { pending.size }

    fun updateViewport(centerTileX: Long, centerTileY: Long, zoom: Int) {
        viewportZoom = zoom
    }

    /**
     * Drops the requests of tiles of another zoom level than the viewport's.
     */
    fun finishViewport() {
        synchronized(pending) {
            val it = pending.entries.iterator()
            while (it.hasNext()) {
                val e = it.next()
                if (zoomOf(e.key) == viewportZoom) continue
                e.value.cancel(false)
                it.remove()
            }
        }
    }

    private fun zoomOf(key: String): Int = key.substringAfterLast(':').substringBefore('/').toIntOrNull() ?: -1

    /**
     * Cancels every request and drops the tiles held in memory.
     */
    fun cancel(mayInterrupt: Boolean = true) {
        cancelRequests(mayInterrupt)
        clearTiles()
    }

    fun cancelAll() = cancelRequests(true)

    private fun cancelRequests(mayInterrupt: Boolean) {
        synchronized(pending) {
            for (f in pending.values) f.cancel(mayInterrupt)
            pending.clear()
            missing.clear()
        }
        fileExecutor.queue.clear()
        netExecutor.queue.clear()
    }

    private fun clearTiles() {
        synchronized(pending) {
            for (t in tiles.values) t.recycle()
            tiles.clear()
        }
    }

    fun release() {
        cancel()
        fileExecutor.shutdownNow()
        netExecutor.shutdownNow()
    }

    companion object {
        private fun newExecutor(threads: Int) =
            ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
                allowCoreThreadTimeOut(true)
            }
    }
}

typealias TileProvider = TileLoader
