package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity

/**
 * The cache download of a layer that names cache info ([TiledMapLayer.cacheInfo]): its area and
 * zoom range are stored as a bulk download under the layer's name and fetched by a [MapCacheTask].
 */
object CacheCheck {

    /**
     * True when cache downloads are licensed, the cache root exists and no bulk download of the
     * layer [layerId] is stored yet.
     */
    fun isAvailable(ctx: Context, layerId: String): Boolean {
        val app = ctx.applicationContext as android.app.Application
        if (!AppHelper.isLicensed(app) || !AppHelper.getCacheRootDir(ctx).exists()) {
            return false
        }
        val ids = BulkDownloadManager.companion.getInstance(ctx).queryIds("tcId=?", arrayOf(layerId))
        return ids != null && ids.isEmpty()
    }

    /**
     * Stores the download of [ci] over its bounds and zoom range as [name] and starts it. A layer
     * without bounds has no area to fetch and is left alone.
     */
    fun startDownload(activity: FragmentActivity, name: String, ci: TiledMapLayer, layerId: String) {
        val bbox = (ci as? FileBasedMapLayer)?.getBounds() ?: return
        val mgr = BulkDownloadManager.companion.getInstance(activity)
        val id = mgr.insertBboxDownload(activity, name, "", ci, bbox, ci.minZoom, ci.maxZoom, 1f, 0L, 0L, 0L, 0L, 0L)
        if (id == -1L) {
            app.geo.Logger.logError("cache download of layer $layerId not stored")
            return
        }
        startInService(activity) { MapCacheTask(activity, ci, bbox, ci.minZoom, ci.maxZoom, 1f, id) }
    }

    /**
     * Runs the task [make] gives in the download service: started once the service is bound, which
     * is then let go.
     */
    fun startInService(activity: FragmentActivity, make: () -> com.miberen.mapapp.lrt.LongRunningTask) {
        var runner: com.miberen.mapapp.lrt.BulkDownloadManager? = null
        runner = com.miberen.mapapp.lrt.BulkDownloadManager(activity, null, object : com.miberen.mapapp.lrt.BulkDownloadManager.BulkDownloadListener {
            override fun onDownloadReady() {
                // a started download shows its progress on the cached maps screen
                if (runner?.start(activity, activity.supportFragmentManager, make()) == 0) {
                    activity.startActivity(android.content.Intent(activity, CachedMapsListFragmentActivity::class.java))
                }
                runner?.pause()
            }
        })
    }
}
