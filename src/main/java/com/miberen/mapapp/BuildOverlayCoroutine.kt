/*
 * Hands waypoints to the label overlay and computes where the map should center and how far it
 * should zoom to show them.
 */
package com.miberen.mapapp

import model.BoundingBox
import model.Waypoint
import app.overlay.WaypointLabelOverlay

suspend fun BuildOverlayCoroutine(
    activity: BaseMapActivity,
    list: ArrayList<Waypoint>
): BaseMapActivity.CenterZoom? {
    val overlay =
        (activity.moduleProvider?.getOverlay(2) as WaypointLabelOverlay?)

    overlay?.setWaypoints(list)

    var centerZoom: BaseMapActivity.CenterZoom? = null
    // One waypoint uses its own position and zoom level, several use their bounding box, and an
    // empty list returns null.
    if (list.size == 1) {
        val waypoint = list[0].apply { zoomLevel }
        centerZoom = BaseMapActivity.CenterZoom(waypoint.geoPoint, waypoint.zoomLevel)
    } else if (list.size > 1) {
        val bbox = BoundingBox.fromWaypoints(list)
        centerZoom = activity.computeZoomForBounds(bbox, -1)
    }

    return centerZoom
}
