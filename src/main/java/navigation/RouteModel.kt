/*
 * Holds a route as RoutePoints with cumulative distances and answers progress queries on it: the
 * next point and its segment, the previous point, and a cached corner leg around a point. Points
 * are found with indexOf, so queries need instances that are in routePoints.
 */
package navigation

import app.geo.GeoDistance
import app.geo.LocationOffsetCalculator
import model.BoundingBox
import model.GeoPoint2
import model.RouteInfo
import model.RouteLeg

private const val SEARCH_ANGLE = 20.0

/**
 * Model for handling the route.
 */
class RouteModel(private val routeInfo: RouteInfo, val bbox: BoundingBox) {
    private val distanceCalc = GeoDistance()
    private val interpolator = LocationOffsetCalculator()
    val segments: List<RouteSegment> = ArrayList()
    private val routePoints = ArrayList<RoutePoint>()
    var totalLength: Double = 0.0
        private set
    /**
     * This is evaluated once at construction, when segments is still empty, so it starts as null.
     */
    var currentSegment: RouteSegment? = segments.firstOrNull()
    var currentIndex = -1
        private set
    var currentLeg: RouteLeg? = null
    private val legCache = HashMap<RoutePoint, RouteLeg>()
    var currentPoint: RoutePoint? = null
    var lastLocation: GeoPoint2? = null

    val points: List<RoutePoint>
        get() = routePoints

    val lastPoint: RoutePoint?
        get() = routePoints.lastOrNull()

    val firstPoint: RoutePoint?
        get() = routePoints.firstOrNull()

    /**
     * Appends to any points already loaded, and distFromStart is set from the second point on.
     * totalLength covers only this call's points: for points 100 m and then 50 m apart, the
     * distances are 100 and 150 and the total is 150.
     */
    fun loadGeoPoints(geoPoints: List<GeoPoint2>) {
        var distSum = 0.0
        var lastPoint: RoutePoint? = null
        geoPoints.forEach { gp ->
            val rp = RoutePoint(gp)
            lastPoint?.let {
                distSum += distanceCalc.distanceBetweenPoints(it, rp)
                rp.distFromStart = distSum
            }
            routePoints.add(rp)
            lastPoint = rp
        }
        totalLength = distSum
    }

    class RouteProgress(val atEnd: Boolean = false){
        var segment: RouteSegment? = null
        var nextSegment: RouteSegment? = null
        var point: RoutePoint? = null
    }

    private fun nextSegment(segment: RouteSegment?): RouteSegment? {
        if (segment == null) return null
        val i = segments.indexOf(segment)
        // Returns null for the last segment and for a segment that is not in the list.
        return if (i >= 0 && i < segments.size - 1) {
            segments[i + 1]
        } else null
    }

    fun getProgressFrom(currentPoint: RoutePoint): RouteProgress {
        val i = routePoints.indexOf(currentPoint)
        // The last point, or a point not in the route, has no successor, so the result is marked
        // atEnd and has no point or segment.
        if (i >= 0 && i < routePoints.size - 1) {
            val nextIndex = i + 1
            val nextPoint = routePoints[nextIndex]
            // the segment containing the next point
            val segment = segments.firstOrNull { nextIndex >= it.startIndex && nextIndex <= it.endIndex }
            return RouteProgress().apply {
                point = nextPoint
                this.segment = segment
                nextSegment = nextSegment(segment)
            }
        }
        return RouteProgress(true)
    }

    fun getLegFor(routePoint: RoutePoint): RouteLeg? {
        // A cached leg is returned without recomputing it. A point whose corner came out null is
        // never cached, so it is computed again on each call.
        if (legCache.containsKey(routePoint)) {
            return legCache[routePoint]
        }

        val wpIndex = routePoints.indexOf(routePoint)
        val size = routePoints.size
        if (wpIndex >= 0 && wpIndex < size) {
            val prev: RoutePoint? = if (wpIndex > 0) routePoints[wpIndex - 1] else null
            val next: RoutePoint? = if (wpIndex < size - 1) routePoints[wpIndex + 1] else null
            val interpolation = interpolator.createCorner(prev, routePoint, next, SEARCH_ANGLE)
            return if (interpolation != null) {
                RouteLeg(interpolation).also {
                    legCache[routePoint] = it
                    // At the first point there is no predecessor, so the leg start is projected
                    // from the next point using the search angle.
                    if (prev == null) {
                        it.start = interpolator.projectPoint(next!!, routePoint, SEARCH_ANGLE)
                    } else {
                        it.start = prev
                    }
                }
            } else null
        }
        return null
    }

    fun getPreviousPoint(routePoint: RoutePoint): RoutePoint? {
        val i = routePoints.indexOf(routePoint)
        return if (i > 0) {
            routePoints[i - 1]
        } else null
    }

    /**
     * Points not in the route are ignored. Marking an earlier point moves currentIndex back.
     */
    fun markPassed(point: RoutePoint) {
        val loc = points.indexOf(point)
        if (loc != -1) {
            point.passed = true
            currentIndex = loc
        }
    }
}
