package navigation

import model.GeoPoint
import model.GeoPoint2

/**
 * A point of a navigated route: its distance along the route from the start, whether it was
 * passed, and whether it belongs to the active (current) part.
 */
class RoutePoint(gp: GeoPoint2) : GeoPoint2 by GeoPoint(gp) {
    var distFromStart: Double = 0.0
    var passed: Boolean = false
    var active: Boolean = false
}
