package com.miberen.mapapp.xml

import app.io.WaypointCollection
import com.miberen.mapapp.model.RouteNode
import com.miberen.mapapp.model.RouteTree
import model.GeoPoint
import model.Waypoint
import java.util.Date

/**
 * Collects what an importer reads as a [RouteTree]: the points of each track or route become one
 * [RouteNode] (segments are joined); waypoints are kept only when [keepWaypoints].
 */
class ResultCollector @JvmOverloads constructor(private val keepWaypoints: Boolean = true) : WaypointCollection {

    private val result = RouteTree()

    private var points = ArrayList<GeoPoint>()

    fun getResult(): RouteTree = result

    override fun addWaypoint(wp: Waypoint) {
        if (keepWaypoints) result.waypoints.add(wp)
    }

    override fun addTrackPoint(latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
                               hasSpeed: Boolean, speed: Double, hasBearing: Boolean, bearing: Double) {
        val p = GeoPoint(latitude, longitude)
        if (hasAltitude) p.setAltitude(altitude.toFloat())
        points.add(p)
    }

    override fun endSegment() {
    }

    /** A line without points is left out, and so is a GPX track (special2): routes are collected. */
    override fun finishTrack(name: String?, desc: String?, pointsValid: Boolean, trackValid: Boolean,
                             special1: Boolean, special2: Boolean) {
        if (points.isNotEmpty() && !special2) result.routes.add(RouteNode(name, points, desc))
        points = ArrayList()
    }

    /** The name is kept as the point's "label", as the route store reads it. */
    override fun nameLastPoint(name: String) {
        points.lastOrNull()?.setExtra("label", name)
    }
}
