/*
 * Shows a map next to the route style preferences so that style changes can be seen on a route.
 * Once the map is ready, fitRouteBounds loads the route named by the "routeId" extra, or else the
 * stored route with itemType 0 that has the highest _id. The database work runs on the IO
 * dispatcher, the route is loaded into layer 10, and the map moves to the route's bounds. With no
 * route at all, a sample two-point path across the visible area is routed 250 ms later. onDestroy
 * cancels both the coroutine and the pending sample callback.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteLayer
import com.miberen.mapapp.R.id as ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BoundingBox
import model.GeoPoint
import model.RouteInfo
import waypoints.RouteDatabase

/**
 * Displays "Preferences" for the route-style.
 *
 */
class V11RouteStylePreferenceActivity : BaseCompassView(R.layout.routeStylePreferences) {

    private var styleFragment: V11RouteStylePreferenceFragment? = null

    private var mapLayer: RouteLayer? = null

    private var routeJob: Job? = null

    private var sampleRouteCallback: Runnable? = null

    private var sampleRouteView: View? = null

    /**
     * -1 means no "routeId" extra was passed, and loadRoute then falls back to the latest route.
     */
    private var routeId = -1L

    /**
     * Runs on the IO dispatcher and returns the bounds from loadRoutes, or null when no route info
     * is found.
     */
    private fun loadRoute(db: RouteDatabase): BoundingBox? {
        val ri = if (routeId != -1L)
            db.getRouteInfo(routeId)
        else
            db.queryRouteInfos("itemType =?", arrayOf("0"), "_id DESC", "1").firstOrNull() as RouteInfo?
        return ri?.let {
            mapLayer?.loadRoutes(longArrayOf(ri.id))
        }
    }

    private fun fitRouteBounds(mv: AtlasMapView) {
        val db = RouteDatabase.getInstance(applicationContext)

        // The layer is fetched on the main thread, the database is read on IO, and the map moves
        // after returning to main.
        routeJob = CoroutineScope(Dispatchers.Main).launch {
            mapLayer = mapView.getLayerManager().getLayer(10) as RouteLayer?

            val loadRouteJob = withContext(Dispatchers.IO) {
                loadRoute(db)
            }

            if (loadRouteJob != null) {
                mv.setDoDraw(true)
                mapView.moveToBoundingBox(loadRouteJob)
            } else {
                mv.setDoDraw(true)
                mv.reset2()

                // no route stored yet: show a sample line across the visible area
                sampleRouteView = mv as View
                (mv as View).postDelayed(Runnable {
                    // The path is a vertical line at the horizontal centre, reaching a quarter of
                    // the height past each edge: with north 50 and south 48 (height 2) it runs
                    // from latitude 50.5 to 47.5.
                    val bbox = mv.fillVisibleBoundingBox()
                    val path = arrayListOf(
                        GeoPoint(bbox.north + (bbox.height / 4.0), bbox.west + 2F * (bbox.width / 4.0)),
                        GeoPoint(bbox.south - (bbox.height / 4.0), bbox.west + 2F * (bbox.width / 4.0))
                    )
                    val routeBounds = mapLayer?.findRoute(path)
                    if (routeBounds != null) mapView.moveToBoundingBox(routeBounds)
                    mv.reset2()
                }.also { sampleRouteCallback = it }, 250)
            }
        }
    }

    override fun onMapReady() {
        fitRouteBounds(mapView.getMapView())
    }

    override fun onDestroy() {
        // Both the coroutine and the delayed Runnable are cancelled before super, so neither one
        // runs against a destroyed view.
        routeJob?.cancel()
        sampleRouteCallback?.let { sampleRouteView?.removeCallbacks(it) }
        sampleRouteCallback = null
        sampleRouteView = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        styleFragment = supportFragmentManager.findFragmentById(ViewIds.routeStylePrefsFragment) as V11RouteStylePreferenceFragment
        routeId = intent.getLongExtra("routeId", routeId)

    }

    /**
     * Only these three keys reload the route here; colour changes reach the map through
     * refreshRoute.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
         if (key != null) {
             when(key) {
                 "pref_route_style_show_end_icon", "pref_route_style_line_width_int", "pref_route_style_show_start_icon" -> mapView.reloadRoute()
             }
         }
    }

    /**
     * Draws the route again with the changed style (the picked colour).
     */
    fun refreshRoute() {
        mapView.reloadRoute()
    }
}
