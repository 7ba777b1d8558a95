/*
 * Caches the tiles of one tiled map layer along a stored track or route, as a long-running task.
 * The constructor loads the line's points and its name, and builds a TileLineTracer from them. run
 * waits for the layer to load, sets the progress maximum to the tile count, and walks every zoom
 * level from minZoom to maxZoom with this task as the tile visitor. onTile either counts an
 * existing cache file or loads the tile, and the load callbacks update the counters and the
 * notification. onFinished records the totals with BulkDownloadManager and finishes the task.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.StatFs
import app.geo.NetworkChecker
import geo.TileEnumerator
import model.BoundingBox
import model.GeoPoint2
import com.miberen.mapapp.lrt.LongRunningTask
import waypoints.LayerRepository
import waypoints.RouteDatabase
import waypoints.TrackDatabase
import java.io.File

/**
 * Downloads and caches the tiles of a map layer along a track or a route.
 *
 * @param activity Caller activity.
 * @param type `0` for a track, `1` for a route.
 * @param layerId The id of the [TiledMapLayer].
 * @param minZoom The min. zoom level.
 * @param maxZoom The max. zoom level.
 * @param scaleFactor The scale factor used to determine the tiles around the line.
 * @param trackId The id of the track or route (depending on `type`)
 */
class MapCacheExportTask(
    activity: Activity,
    private val type: Int,
    layerId: Long,
    private val minZoom: Int,
    private val maxZoom: Int,
    private val scaleFactor: Float,
    private val trackId: Long
) : LongRunningTask(activity), TileEnumerator.TileVisitor, TileLoadBase.TileLoadCallback {

    /**
     * This block runs before the property initializers below it, so an unsupported type fails
     * before any lookup.
     */
    init {
        // 0: track, 1: route
        require(type == 0 || type == 1) { "unsupported type!" }
    }

    private val appContext: Context = activity.applicationContext

    private val cacheDir: File = AppHelper.getCacheRootDir(appContext)
    /**
     * Tile sizes are rounded up to whole blocks of this size.
     */
    private val blockSize = StatFs(cacheDir.absolutePath).blockSize

    /**
     * Throws if no layer exists for layerId.
     */
    private val layer: TiledMapLayer = LayerRepository.getInstance(appContext).getTiledMapLayer(activity, layerId)!!
    private val layerZoom: Int = layer.getMaxZoomLevel()

    private val points: ArrayList<GeoPoint2>

    private var trackName: String? = null
    private val pathCalculator: TileLineTracer
    private var overwrite = false

    private var downloadedTiles: Int = 0
    private var cachedTiles: Int = 0
    private var failedTiles: Int = 0
    private var processedTiles = 0
    private var totalBytes: Long = 0
    private var totalBlocks: Long = 0
    private var tileSource: BoundingBox? = null

    init {
        // Throws when the track or route is missing or has no points.
        points = loadTrackPoints(appContext, type, trackId) ?: throw IllegalStateException("no points for the given track/route!")

        if (type == 0) {
            // The track or route must exist, because onFinished needs its name.
            val track = TrackDatabase.getInstance(appContext).getTrack(trackId)!!
            trackName = track.name
        } else if (type == 1) {
            val route = RouteDatabase.getInstance(appContext).getRouteInfo(trackId)!!
            trackName = route.getName()
        }

        pathCalculator = TileLineTracer(points, layer.getTileSize(), scaleFactor)

        val contentIntent = PendingIntent.getActivity(appContext, 0, Intent(appContext, CachedMapsListFragmentActivity::class.java), NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT))
        setContentIntent(contentIntent)
    }

    private fun updateNotification() {
        val status = context.getString(R.string.tilesProgress, downloadedTiles, cachedTiles, failedTiles)

        // processedTiles is the progress value, and its maximum is set in run.
        getTaskManager().updateProgress(this, processedTiles, CoordStringFormatter.fromHtml(status))
    }

    override fun onTileLoaded(tile: Tile, sizeBytes: Int, status: Int) {
        downloadedTiles++
        processedTiles++

        val size = ((sizeBytes - 1) / blockSize + 1) * blockSize
        // With a 4096-byte block, 5000 bytes round up to 8192 and 4096 stays 4096. Zero bytes
        // count as one block, because -1 / 4096 is 0 in integer division.
        totalBlocks += size / blockSize
        totalBytes += size
        updateNotification()
    }

    /**
     * After cancellation, the walk still visits the remaining tiles, but each one returns here.
     */
    override fun onTile(x: Long, y: Long, z: Int) {
        if (isCancelled) return
        val tileAsFileName = layer.getRelativeTilePath(x, y, z)
        val file2write = File(cacheDir, tileAsFileName)

        // Because overwrite is false, an existing file is not loaded again; its block-rounded
        // length goes to totalBytes only.
        if (file2write.exists() && !overwrite) {
            cachedTiles++
            processedTiles++
            totalBytes += (((file2write.length() - 1) / blockSize).toInt() + 1) * blockSize
            updateNotification()
        } else {
            val tile = Tile(layer, x, y, z)
            // If the layer has a downloader, the tile goes through TileLoadTask, otherwise through
            // TileLoadBase; either one calls back onTileLoaded or onTileError.
            val loadTask = layer.getTileDownloader(appContext)?.let {
                TileLoadTask(tile, cacheDir, it, this)
            } ?: TileLoadBase(tile, cacheDir, this)
            // run is called directly, on the thread that walks the tiles.
            loadTask.run()
        }
    }

    fun onProgress(progress: Int, currBlock: Long, current: Long, total: Long, speed: Long) {
        // not in use
    }

    override fun onTileError(tile: Tile) {
        failedTiles++
        processedTiles++
        updateNotification()
    }

    /**
     * This relies on run having set tileSource first. The type is stored as "route_min" or
     * "track_min".
     */
    override fun onFinished() {
        BulkDownloadManager.companion.getInstance(appContext).insertDownload(
            appContext,
            trackName!!, layer, tileSource!!,
            if (type == 1) "route_min" else "track_min", trackId,
            minZoom, maxZoom, scaleFactor,
            processedTiles.toLong(), downloadedTiles.toLong(), cachedTiles.toLong(), failedTiles, totalBytes
        )

        getTaskManager().finishTask(this, R.string.exportFinished, getContentIntent() != null)
    }

    override fun run() {
        // A layer built from the store knows its tile address only once it has asked for it.
        val loaded = java.util.concurrent.CountDownLatch(1)
        // The wait happens only when loadAsync returns true. Success and error both release the
        // latch, and after one minute the export continues regardless.
        if (layer.loadAsync(appContext, object : TiledMapLayer.TileLoadCallback {
                override fun onLayerUpdated(layer: TiledMapLayer, url: String?) = loaded.countDown()
                override fun onLayerError(layer: TiledMapLayer, errorCode: TiledMapLayer.TileLoadCallback.ErrorCode, message: String?) = loaded.countDown()
            })) loaded.await(1, java.util.concurrent.TimeUnit.MINUTES)
        val totalCount = pathCalculator.countTiles(minZoom, maxZoom)
        getTaskManager().setMaxProgress(this, totalCount.toInt())
        // tileSource is set before the walk so that onFinished can store the bounding box of all
        // the points.
        tileSource = BoundingBox.fromPoints(points)
        pathCalculator.walkZoomRange(minZoom, maxZoom, this)
    }

    override fun getTitle(ctx: Context): String {
        val sb = StringBuilder()
        sb.append(ctx.getString(R.string.mapCacheExport)).append(" (")
        when (type) {
            0 -> sb.append(ctx.getString(R.string.track))
            1 -> sb.append(ctx.getString(R.string.route))
        }
        sb.append(")")
        return sb.toString()
    }

    companion object {

        /**
         * Load the points for the given track- or route-id.
         *
         * @param type `0` for a track, `1` for a route.
         * @param trackRouteId Track- or route id depending on `type`.
         * @return `ArrayList` of `PathPoint`s or `null`.
         */
        fun loadTrackPoints(ctx: Context, type: Int, trackRouteId: Long): ArrayList<GeoPoint2>? {
            return when (type) {
                0 -> {
                    val track = TrackDatabase.getInstance(ctx).getTrack(trackRouteId)
                    // A missing track, or one with no segments, gives null. Otherwise only the
                    // first segment's points are copied into a new list.
                    track?.getSegments()?.run {
                        return if (size > 0) {
                            val seg = this[0]
                            return ArrayList<GeoPoint2>(seg.getPoints())
                        } else null
                    }
                }

                // Route points are copied into a new list. A missing route, or any type other than
                // 0 or 1, gives null.
                1 -> RouteDatabase.getInstance(ctx).getRoutePoints(trackRouteId)?.let { ArrayList<GeoPoint2>(it) }

                else -> null
            }
        }
    }
}
