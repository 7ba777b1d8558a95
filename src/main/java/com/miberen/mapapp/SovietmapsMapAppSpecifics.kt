/*
 * Supplies this app variant's parts to the shared app info. These include a search provider set,
 * startup initializers and system checks, a fixed map feature, a projection manager backed by the
 * GDAL natives, a license guard, and a layer class for each file-backed layer key.
 * configureActivity runs the Play in-app review flow: it requests review info, launches the flow
 * with it, and reports through the callback whether launching succeeded.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import geocoding.provider.What3WordsProvider
import app.geo.Logger
import search.SearchProviders

class SovietmapsMapAppSpecifics : SovietMapsAppInfo() {
    /**
     * The feature is built once on first use and then returned by every createDownloader call.
     */
    private val config: MapFeature by lazy { MapFeature.SimpleMapFeature(22889) }

    override fun createTileCache(context: Context): SearchProviders {
        val builder = SearchProviders.create()
        builder.addProvider(What3WordsProvider(context))
        return builder
    }

    override fun isBulkDownloadable() = true

    override fun configureActivity(activity: Activity, cb: (Boolean) -> Unit) {
        val manager = ReviewManagerFactory.create(activity.applicationContext)

        manager.requestReviewFlow().addOnCompleteListener {
            onReviewRequestComplete(manager, activity, cb, it)
        }
    }

    private fun onReviewRequestComplete(
        manager: ReviewManager,
        activity: Activity,
        cb: (Boolean) -> Unit,
        request: Task<ReviewInfo>
    ) {
        // A failed request, or an exception while reading the result or launching, yields false so
        // that a caller can fall back to the store page.
        if (request.isSuccessful) {
            try {
                val reviewInfo = request.result
                manager.launchReviewFlow(activity, reviewInfo)
                // cb(true) is called right after launchReviewFlow is started, without waiting for
                // the flow to finish.
                cb(true)
            } catch (e: Exception) {
                Logger.report(e)
                cb(false)
            }
        } else {
            cb(false)
        }
    }

    override fun createSources(app: Application): Array<MapDataInitializer> {
        return arrayOf(GDALAppStartInitializer())
    }

    override fun createOverlays(app: Application): Array<SystemCheck> {
        val context = app.applicationContext

        return arrayOf(
            GDALSystemCheck(context),
            StorageAccessCheck(context)
        )
    }

    override fun createDownloader(application: Application): MapFeature {
        return config
    }

    /**
     * The projection manager whose native transforms (NAD27, OSGB) go through the GDAL natives.
     */
    override fun createRenderer(ctx: Context): ProjectionManager = object : ProjectionManager() {
        // This is lazy, so the native libraries load and PROJ_LIB is set only on the first native
        // transform; a missing definitions directory throws at that point.
        private val proj by lazy { ProjUtilGDAL(ctx.applicationContext) }

        override fun transformNative(from: String?, to: String?, x: Double, y: Double, result: DoubleArray) {
            // Null source or target definitions throw, and a null native result becomes an
            // IllegalStateException naming both definitions.
            val xy = proj.transform(from!!, to!!, x, y) ?: error("no transform from $from to $to")
            result[0] = xy[0]
            result[1] = xy[1]
        }
    }

    override fun createMenuHandler(activity: Activity): LaunchPromptBase =
        LicenseGuard(activity)

    override fun resolveLayerClass(key: String): Class<*>? {
        return when (key) {
            "tc.geopdf" -> GeoPDFRenderedMapLayer::class.java
            "tc.mpsfrg" -> MapsforgeTileCacheInfo::class.java
            "tc.geotiff" -> GeoTiffRenderedMapLayer::class.java
            "tc.ozi" -> OZIRenderedTiledMapLayer2::class.java
            "tc.mbtiles" -> MBTilesTCInfo::class.java
            else -> null
        }
    }

}
