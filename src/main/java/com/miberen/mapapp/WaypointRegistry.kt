/*
 * Holds process-wide mutable route, track and waypoint state in one singleton. After togglePinned
 * returns, the waypoint sits in exactly one of the two pinned sets.
 */
package com.miberen.mapapp

import app.geo.Logger
import model.Route
import model.Waypoint

object WaypointRegistry {

    var routePoints: ArrayList<Long>? = null

    var trackPoints: ArrayList<Long>? = null

    var pendingCount: Int = 0

    var activeRoute: Route? = null

    var firstTimestamp: Long = -1L
    var lastTimestamp: Long = -1L

    val pinnedWaypoints = HashSet<Waypoint>();

    val unpinnedWaypoints = HashSet<Waypoint>();

    // Moves the waypoint into the set matching its pinned state
    fun togglePinned(wp: Waypoint) {
        // isPinned is read at call time, so the waypoint's flag must already be changed before
        // this is called.
        if (wp.isPinned()) {
            pinnedWaypoints.add(wp)
            unpinnedWaypoints.remove(wp)
        } else {
            unpinnedWaypoints.add(wp)
            pinnedWaypoints.remove(wp)
        }

        Logger.i("new pinned   waypoints: ${pinnedWaypoints.size}")
        Logger.i("new unpinned waypoints: ${unpinnedWaypoints.size}")
    }
}
