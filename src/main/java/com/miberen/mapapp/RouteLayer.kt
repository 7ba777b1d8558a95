package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import model.BoundingBox
import model.GeoPoint
import waypoints.RouteDatabase

/**
 * Routes shown on a map in one [RouteOverlay], in the route style of the settings (colour, line
 * width, start and end icons).
 */
class RouteLayer(private val ctx: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    val overlay = RouteOverlay(ctx, ContextCompat.getColor(ctx, R.color.route_color), PrefDefaults.getRouteLineWidth(ctx, prefs))

    init {
        applyStyle()
    }

    /** Shows the points of the stored routes [ids]; the box around them, or null when they have none. */
    fun loadRoutes(ids: LongArray): BoundingBox? {
        val db = RouteDatabase.getInstance(ctx)
        val points = ArrayList<GeoPoint>()
        ids.forEach { id -> db.getRoutePoints(id)?.let { points.addAll(it) } }
        return show(points)
    }

    /** Shows [path] as the route; the box around it, or null when it has no points. */
    fun findRoute(path: ArrayList<GeoPoint>): BoundingBox? = show(path)

    /** Takes the route style of the settings again. */
    fun applyStyle() {
        overlay.setColor(0, prefs.getInt("pref_route_style_color", ContextCompat.getColor(ctx, R.color.route_color)))
        overlay.lineWidth = PrefDefaults.getRouteLineWidth(ctx, prefs)
        overlay.showStartIcon = prefs.getBoolean("pref_route_style_show_start_icon", true)
        overlay.showEndIcon = prefs.getBoolean("pref_route_style_show_end_icon", true)
    }

    private fun show(points: List<GeoPoint>): BoundingBox? {
        overlay.setPoints(points.indices.map { it.toLong() }, points)
        if (points.isEmpty()) return null
        val bbox = BoundingBox()
        points.forEach { bbox.extend(it.latitude, it.longitude) }
        return bbox
    }
}
