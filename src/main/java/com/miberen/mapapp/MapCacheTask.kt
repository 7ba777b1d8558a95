/*
 * Fetches every tile of one tiled layer inside a bounding box, walked radially by a TileIterator.
 * Each tile that is missing on disk, or every tile when overwriteTiles is set, goes to a thread
 * pool as a loader, and tiles already present are counted as cached. Loaders call onTileLoaded or
 * onTileError from pool threads; these update the shared counters under this object's lock, while
 * the iterating thread reports progress to the service at most once per second. At the end of a
 * pass, onComplete waits for the queued loads. It then either finishes, by shutting down the pool,
 * storing the download record and notifying the service, or it resets the counters and runs
 * another pass. A network listener cancels the task when the connection is lost or downgraded.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import model.BoundingBox
import projection.Projection
import com.miberen.mapapp.lrt.LongRunningTask
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.FileUtils
import app.geo.NetworkChecker
import app.geo.NetworkStateReceiver
import util.TileIterator
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Background task for caching map tiles.
 */
class MapCacheTask(
    activity: Activity,
    val tcInfo: TiledMapLayer,
    private val bbox: BoundingBox,
    val tileX: Int,
    val tileY: Int,
    private val scale: Float = 1f,
    private var taskId: Long = -1
) : LongRunningTask(activity), TileLoadBase.TileLoadCallback,
    NetworkStateReceiver.NetworkStateListener {

    /**
     * Tile files are resolved against this directory both in the existence check in run and in
     * onTileLoaded.
     */
    private val cacheDir = AppHelper.getCacheRootDir(context)

    var totalTileCount: Long = 0
        private set
    /**
     * Downloaded, cached and failed counts and bytesCached change under this object's lock. The
     * exception is the reset before a retry, which runs only after the pass's loads have
     * completed.
     */
    var downloadedTileCount: Long = 0
        private set
    var cachedTileCount: Long = 0
        private set
    var failedTileCount: Long = 0
        private set
    var bytesCached: Long = 0
        private set

    /**
     * Starts at 0, so the first tile of the run always triggers a report.
     */
    private var lastReportTime: Long = 0

    /**
     * Set on connection loss so the stored record keeps that reason; if it is still null when a
     * canceled task ends, the manual-cancel text is used.
     */
    private var statusText: String? = null

    /**
     * Average caching speed in bytes per second.
     */
    var averageSpeed = 0.0
        private set

    class CacheStats(
        val zoom: Int,
        val x: Long,
        val y: Long,
        val bytes: Long,
        val count: Long
    )

    var progressListener: TileEventListener? = null
    var snapshot: CacheStats? = null

    private val maxRetries = 4

    /**
     * Non-null when the layer supplies a tile overlay; loads then go through TileLoadTask and the
     * pool gets one thread instead of four.
     */
    private var overlay: TileOverlay? = null

    private var threadCount: Int

    private var initialThreadCount: Int

    private val threadPool: ThreadPoolExecutor

    private val progressReporter = DistanceFormatter()

    private val restartOnFailures: Boolean

    private val restartLimit: Int

    private val cacheSession: NetworkStateReceiver

    private val blockSize: Long

    private var overwriteTiles: Boolean = false

    // rounds the size up to the next full block
    private fun alignToBlock(i: Long): Long {
        // Rounds up to whole filesystem blocks so the byte count approximates disk usage. With
        // blockSize 4096, 5000 bytes gives (5000 - 1)/4096 = 1, plus 1, so 8192. A size of 0 still
        // counts as one block.
        val result = ((i - 1) / blockSize).toInt() + 1
        return result * blockSize
    }

    /**
     * Only a FilteredTiledMapLayer can reject a tile; any other layer accepts every tile the
     * iterator yields.
     */
    private fun checkLayer(mapLayer: TiledMapLayer, x: Long, y: Long, zoom: Int): Boolean {
        return when (mapLayer) {
            is FilteredTiledMapLayer -> mapLayer.shouldDownload(x, y, zoom)
            else -> true
        }
    }


    /**
     * The message is stored before canceling so onComplete writes it to the record instead of the
     * manual-cancel text.
     */
    override fun onNoConnectivity() {
        statusText = context.getString(R.string.network_connection_lost)
        setCanceled(true)
    }

    /**
     * A downgrade is treated exactly like a lost connection.
     */
    override fun onDowngrade() {
        statusText = context.getString(R.string.network_connection_lost)
        setCanceled(true)
    }

    /**
     * A better connection does not resume a task that was already canceled.
     */
    override fun onUpgrade() {
    }

    /**
     * Core and maximum size are both threadCount, 1 or 4, and the queue is sized to the same
     * count.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            initialThreadCount,
            threadCount,
            10L,
            TimeUnit.SECONDS,
            BlockingTaskQueue<Runnable>(threadCount)
        )
    }

    /**
     * Runs for each tile a loader stored, on the pool's threads one at a time so no count is lost.
     * The path is passed on only if the file exists, otherwise null.
     */
    @Synchronized
    override fun onTileLoaded(tile: Tile, size: Int, halfDpi: Int) {
        downloadedTileCount++

        bytesCached += alignToBlock(size.toLong())

        val file = tile.getFile(cacheDir)
        val fPath = if (file != null && file.exists()) file.absolutePath else null
        progressListener?.onTileFinished(tile.x, tile.y, tile.zoom)
    }

    @Synchronized
    override fun onTileError(tile: Tile) {
        // Failures are left out of the finished check in onComplete, so one failed tile leaves the
        // pass unfinished and starts a retry while passes remain.
        failedTileCount++
        progressListener?.onTileError(tile.x, tile.y, tile.zoom, null)
    }

    /**
     * The estimated time in millis until the task is finished or -1L if not known.
     */
    fun estimateRemainingMillis(): Long = when {
        // Needs at least one download and a start time, otherwise -1. For example, 50 tiles in
        // 10,000 ms gives 200 ms per tile; with 300 in total, 250 remain, which makes 50,000 ms.
        downloadedTileCount > 0 && startTime > 0 -> {
            val runningTime: Long = System.currentTimeMillis() - startTime
            val timePerTile = runningTime / downloadedTileCount
            val remainingTiles = totalTileCount - downloadedTileCount

            timePerTile * remainingTiles
        }

        else -> -1L
    }

    /**
     * The task ID of this task.
     */
    fun getTaskId(): Long = taskId

    override fun run() {
        var retries = 0
        // Starts as the preference value and is overwritten by onComplete at the end of each pass.
        var retry = restartOnFailures

        try {
            isRunning = true

            val projection: Projection? = tcInfo.projection

            val iterator = TileIterator(TileIterator.Mode.RADIAL, projection?.bounds)
            // The total becomes the service's progress maximum, against which downloaded plus
            // cached tiles are reported.
            totalTileCount = iterator.countTiles(bbox, tileX, tileY, tcInfo.tileSize)
            service.setMaxProgress(this, totalTileCount)

            // Taken once outside the loop, so elapsed time and speed cover all passes together.
            val startTime = System.currentTimeMillis()

            do {
                iterator.iterate(bbox, tileX, tileY, object : TileIterator.Callback {
                    override val isCancelled: Boolean
                        get() = isCanceled

                    override fun onTile(x: Long, y: Long, z: Int) {
                        // A tile for which the layer gives no path is skipped entirely, with no
                        // count and no report.
                        val tileProviderFileName: String = tcInfo.getTilePath(x, y, z) ?: return
                        val file = File(cacheDir, tileProviderFileName)
                        // A tile the filter rejects is counted as cached even when no file exists;
                        // its length of 0 still adds one block.
                        if (checkLayer(tcInfo, x, y, z) && (!file.exists() || overwriteTiles)) {
                            val tile = Tile(tcInfo, x, y, z)
                            // Layers with an overlay load through TileLoadTask with that overlay,
                            // and the others through a plain TileLoadBase; both report back to
                            // this task.
                            val loader: TileLoadBase = overlay?.let {
                                TileLoadTask(
                                    tile,
                                    cacheDir,
                                    it,
                                    this@MapCacheTask
                                )
                            } ?: TileLoadBase(tile, cacheDir, this@MapCacheTask)
                            threadPool.submit(loader)
                            progressListener?.onTileStart(x, y, z)
                        } else {
                            // Uses the same monitor as the synchronized tile callbacks, because
                            // pool threads may be updating the counters at the same moment.
                            synchronized(this@MapCacheTask) {
                                cachedTileCount++

                                bytesCached += alignToBlock(file.length())
                            }

                            val fPath: String = file.absolutePath
                            progressListener?.onTileFinished(x, y, z)
                        }

                        // report progress at most once per second
                        val currentTime: Long = System.currentTimeMillis()

                        if (currentTime - lastReportTime >= 1000) {
                            val runningTime = System.currentTimeMillis() - startTime
                            val status: CharSequence =
                                if (downloadedTileCount > 100 && runningTime > 60000) {
                                    DistanceUnits.duration(
                                        runningTime,
                                        progressReporter
                                    ).format(context)
                                } else {
                                    CoordStringFormatter.format(
                                        context.getString(
                                            R.string.n_downloaded_n_cached_n_failed,
                                            downloadedTileCount,
                                            cachedTileCount,
                                            failedTileCount
                                        )
                                    )
                                }

                            // Failed tiles are not part of progress.
                            val progress: Long = downloadedTileCount + cachedTileCount

                            // Bytes per second over the whole run, with the divisor floored at one
                            // second: 2,000,000 bytes after 0.5 s gives 2,000,000, and after 4 s
                            // gives 500,000.
                            averageSpeed = bytesCached /
                                    max(1.0, (System.currentTimeMillis() - startTime) / 1000.0)

                            service.updateProgress(this@MapCacheTask, progress, status)
                            lastReportTime = currentTime
                        }
                    }

                    override fun onProgress(
                        zoom: Int,
                        left: Long,
                        top: Long,
                        right: Long,
                        bottom: Long
                    ) {
                        snapshot = CacheStats(zoom, left, top, right, bottom)
                        progressListener?.onTileProgress(zoom, left, right, top, bottom)
                    }

                    override fun onComplete() {
                        // The pass's queued loads end first, so the counters and files are its own.
                        while (threadPool.completedTaskCount < threadPool.taskCount) Thread.sleep(50)
                        // Counts finished passes. With restarts off restartLimit is 0, so the
                        // first pass always ends the task; with restarts on the task runs at most
                        // 3 passes.
                        retries++
                        val finished = totalTileCount <= downloadedTileCount + cachedTileCount
                        if (finished || retries >= restartLimit) {
                            retry = false
                            threadPool.shutdown()
                            // Waits up to five minutes for the pool to stop before the record is
                            // written.
                            threadPool.awaitTermination(5L, TimeUnit.MINUTES)
                            isRunning = false

                            // add the finished/canceled task to history/stats db
                            BulkDownloadManager.companion.getInstance(context).also { db ->
                                val cf = CoordFormatProvider.createFromDefaultPrefs(context)
                                val formattedCoord = cf.formatCoordinate(bbox.getCenter())
                                // A stored connection-loss message is kept; otherwise a canceled
                                // task gets the manual-cancel text, and a normal end stores null.
                                statusText = statusText ?: if (isCanceled)
                                    context.getString(R.string.lib_tile_cache_task_canceled_manually)
                                else
                                    null
                                // -1 means no record exists yet, so one is inserted and its id
                                // kept; a task created with an id updates that record instead.
                                if (taskId == -1L) {
                                    taskId = db.insertBboxDownload(
                                        context,
                                        formattedCoord,
                                        statusText,
                                        tcInfo,
                                        bbox,
                                        tileX,
                                        tileY,
                                        scale,
                                        totalTileCount,
                                        downloadedTileCount,
                                        cachedTileCount,
                                        failedTileCount,
                                        bytesCached
                                    )
                                } else {
                                    db.updateDownloadStats(
                                        context, taskId, statusText, tcInfo, tileX, tileY,
                                        totalTileCount, downloadedTileCount, cachedTileCount, failedTileCount, bytesCached
                                    )
                                }
                            }

                            // A cancel takes precedence over completion, and an uncanceled task
                            // that used up its passes is reported as an error.
                            val summaryMsg: Int = when {
                                isCanceled -> R.string.lib_tile_cache_task_canceled_manually
                                finished -> R.string.lib_tile_cache_task_finished
                                else -> R.string.lib_tile_cache_task_error
                            }

                            service.onTaskFinished(this@MapCacheTask, summaryMsg, finished)
                        } else {
                            // The counters restart at zero because the next pass counts tiles
                            // stored by earlier passes again as cached.
                            downloadedTileCount = 0
                            cachedTileCount = 0
                            failedTileCount = 0
                            bytesCached = 0

                            service.updateProgress(
                                this@MapCacheTask,
                                downloadedTileCount + cachedTileCount,
                                context.getString(R.string.atl_cache_preparing_retry_msg)
                            )
                            // Keeps the do-while running for another pass over the same box.
                            retry = true
                        }
                    }

                })
            } while (retry)

        } finally {
            // Runs in finally, so the network listener is removed even if a pass throws.
            cacheSession.unregister()
            isRunning = false
        }
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.atl_cache_dl_task_desc) + ' ' + tcInfo.getName(ctx)
    }

    companion object {
        val TAG = MapCacheTask::class.java.name
    }

    init {
        // Defaults to true when the preference has never been saved.
        restartOnFailures =
            PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getBoolean(
                "cb_cachemap_restart_on_failures",
                true
            )
        // 0 makes the first pass final; 3 allows two retries after it.
        restartLimit = if (!restartOnFailures) 0 else 3

        blockSize = FileUtils.getBlockSize(cacheDir)

        val intent = Intent(context, CachedMapsListFragmentActivity::class.java)
        // The pending intent opens the cached maps list; FLAG_ONE_SHOT is combined with further
        // flags by NetworkChecker.pendingIntentFlags.
        val pI = PendingIntent.getActivity(
            context,
            0,
            intent,
            NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
        )

        pendingIntent = pI

        cacheSession = NetworkStateReceiver(activity, this)

        // The overlay must be known before the pool is built, since it decides the thread count.
        overlay = tcInfo.getTileOverlay(activity)
        threadCount = if (overlay != null) 1 else 4
        initialThreadCount = threadCount
        threadPool = createExecutor()
    }
}
