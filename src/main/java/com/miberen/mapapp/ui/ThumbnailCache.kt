/*
 * Keeps waypoint photo thumbnails in an LRU memory cache. bindThumbnail shows a cached bitmap at
 * once. Otherwise it starts a coroutine that decodes the waypoint's first photo on the IO
 * dispatcher, stores it and reports it through the listener. loadingIds tracks waypoints whose
 * thumbnail is being decoded, so repeated binds skip them.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.geo.BitmapLruCache
import app.geo.Logger
import app.geo.PhotoHelper
import model.Waypoint
import com.miberen.mapapp.DimensionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import waypoints.WaypointRepository
import java.io.File

class ThumbnailCache(ctx: Context, val listener: OnThumbnailListener?) {

    private val ctx: Context = ctx.applicationContext
    private val bitmapCache = BitmapLruCache(ctx)
    /**
     * Ids are added and removed inside the launched coroutine under a lock on the set;
     * bindThumbnail reads it without that lock.
     */
    private val loadingIds = HashSet<Long>()
    private val photoStore = WaypointRepository.getInstance(ctx)
    /**
     * The Main dispatcher makes the cache insert and the listener callback run on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    interface OnThumbnailListener {
        fun onThumbnailReady(wpId: Long, bmp: Bitmap)
    }

    fun clearCache() {
        bitmapCache.evictAll()
    }

    /**
     * Returns true only when a cached bitmap was put into the view. An in-flight id, no photos, a
     * missing file, or a freshly started load all return false.
     */
    fun bindThumbnail(wayPoint: Waypoint, imgView: ImageView): Boolean {
        // If the thumbnail is already being loaded, don't start another load
        if (loadingIds.contains(wayPoint.id)) {
            return false
        }

        // Only the first photo record is used for the thumbnail.
        val photos = photoStore.getPhotos(wayPoint.id)
        var bindOK = false
        if (photos.isNotEmpty()) {
            val firstRecord = photos.first()
            val f = File(firstRecord.filePath)
            Logger.i("${wayPoint.name} : containsPhoto $f")
            if (f.exists()) {
                // The cache key is the id as a string, matching the key loadThumbnail uses for
                // put.
                val cached = bitmapCache.get(wayPoint.id.toString())
                if (cached == null) {
                    // If not found in memory cache, load it in an async task ...
                    imgView.setTag(wayPoint.id)

                    loadThumbnail(wayPoint.id, f)
                } else {
                    imgView.setImageBitmap(cached)
                    bindOK = true
                }
            }
        }

        return bindOK
    }

    private fun loadThumbnail(wpId: Long, photoFile: File) {
        coroutineScope.launch {

            synchronized(loadingIds) { loadingIds.add(wpId) }
            val bmp = withContext(Dispatchers.IO) {
                PhotoHelper.getThumbnail(ctx, photoFile, "thumb_wp_", DimensionHelper.getPixelSize(ctx))
            }
            // A null bitmap is neither cached nor reported. The id is still removed, so a later
            // bind tries the load again.
            if (bmp != null) {
                bitmapCache.put(wpId.toString(), bmp)
                listener?.onThumbnailReady(wpId, bmp)
            }
            synchronized(loadingIds) {
                loadingIds.remove(wpId)
            }
        }
    }
}
