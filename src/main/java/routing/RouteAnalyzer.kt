package routing

import app.geo.GeoDistance
import app.geo.Logger
import model.BoundingBox
import model.GeoPoint
import model.RouteInfo

/**
 * Developer aid of the route list: compares a route's stored values with its points and writes
 * the result to the log.
 */
class RouteAnalyzer(private val route: RouteInfo, private val bbox: BoundingBox) {

    /** Logs point count, length and extent of the points next to the stored count and length. */
    fun analyze(points: List<GeoPoint>) {
        val length = GeoDistance().routeLength(points)
        Logger.i(TAG, "route ${route.id} '${route.name}': ${points.size} points (stored ${route.pointCount}), " +
                "length ${length.toInt()} m (stored ${route.length.toInt()} m), " +
                "box N ${bbox.north} S ${bbox.south} W ${bbox.west} E ${bbox.east}")
    }

    companion object {
        private const val TAG = "RouteAnalyzer"
    }
}
