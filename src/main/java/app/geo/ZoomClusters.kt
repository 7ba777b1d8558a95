/*
 * Builds point lists for zoom ranges from one point set. The full list is simplified with a
 * tolerance that grows tenfold per stage, and each stage uses the previous stage's output. When a
 * parent is given, its lists are placed in front of this object's lists, so a chain accumulates
 * all points. Loading runs on the Default dispatcher, and the callback is invoked there when the
 * load finishes.
 */
package app.geo

import model.BoundingBox
import model.GeoPoint
import app.model.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * topLevel makes every zoom of 12 or more use defaultList.
 */
class ZoomClusters(private val parent: ZoomClusters? = null, private val topLevel: Boolean = false) {

    interface ClusterCallback {
        fun onReady(zoomCluster: ZoomClusters)
    }

    private val zoomedInList = ArrayList<GeoPoint>()
    private val defaultList = ArrayList<GeoPoint>()
    private val midList = ArrayList<GeoPoint>()
    private val wideList = ArrayList<GeoPoint>()
    private val widestList = ArrayList<GeoPoint>()

    var first: GeoPoint? = null
        private set
    var last: GeoPoint? = null
        private set

    var bounds: BoundingBox? = null
        private set

    private var loading = false
    /**
     * Set after a completed load and never cleared here.
     */
    var ready = false

    /**
     * Get the list for the zoom [level] and [fraction].
     */
    fun listForZoom(level: Int, fraction: Float): ArrayList<GeoPoint> {
        // Example: level 12 with fraction 0.3 gives ceil 1, so 13, which selects defaultList.
        // Level 16 with fraction 0.5 gives 17, which selects zoomedInList unless topLevel.
        val newLevel = level + ceil(fraction).toInt()

        return when {
            newLevel < 6 -> widestList
            newLevel < 9 -> wideList
            newLevel < 12 -> midList
            topLevel -> defaultList
            newLevel < 17 -> defaultList
            else -> zoomedInList
        }
    }

    /**
     * Build the clusters for the current content of [dest].
     */
    private fun buildClusters(dest: ArrayList<GeoPoint>) {
        bounds = BoundingBox.fromPoints(dest)
        val ownSize = dest.size

        val simplifier = PolylineSimplifier(
            PolylineSimplifier.DistanceProvider.GeoDistanceProvider(),
            GeoPoint(0.0, 0.0)
        )

        defaultList.clear()
        // Tolerances 10, 100, 1000 and 10000 each apply to the previous, already simplified list.
        defaultList.addAll(simplifier.simplify(10f, dest))

        midList.clear()
        midList.addAll(simplifier.simplify(100f, defaultList))

        wideList.clear()
        wideList.addAll(simplifier.simplify(1000f, midList))

        widestList.clear()
        widestList.addAll(simplifier.simplify(10000f, wideList))

        // Parent points are prepended after simplification, so they are not simplified again.
        // Because dest is zoomedInList, it grows too.
        parent?.let {
            zoomedInList.addAll(0, it.zoomedInList)
            defaultList.addAll(0, it.defaultList)
            midList.addAll(0, it.midList)
            wideList.addAll(0, it.wideList)
            widestList.addAll(0, it.widestList)
            bounds?.extend(it.bounds)
        }

        if (ownSize > 0) {
            // With 5 parent points and 3 own points, dest has 8 entries and first is dest[5], the
            // first own point; ownSize was captured before the prepend.
            first = dest[dest.size - ownSize]
            last = dest.last()
        }
    }

    /**
     * Load the clusters from the given [gPoints].
     */
    fun loadPoints(gPoints: List<GeoPoint>, callback: ClusterCallback) {
        // A call made while a load runs returns without invoking its callback.
        if (loading) return
        loading = true

        CoroutineScope(Dispatchers.Default).launch {
            zoomedInList.clear()
            zoomedInList.addAll(gPoints)
            buildClusters(zoomedInList)

            loading = false
            ready = true

            // Runs on a Default dispatcher thread, not the caller's thread.
            callback.onReady(this@ZoomClusters)
        }
    }

    /**
     * Load the clusters from the given [trackPoints].
     */
    fun loadTrackPoints(trackPoints: ArrayList<TrackPoint>, callback: ClusterCallback) {
        if (loading) return
        loading = true

        CoroutineScope(Dispatchers.Default).launch {
            zoomedInList.clear()
            trackPoints.forEach {
                zoomedInList.add(it.geoPoint())
            }
            buildClusters(zoomedInList)

            loading = false
            ready = true

            callback.onReady(this@ZoomClusters)
        }
    }
}
