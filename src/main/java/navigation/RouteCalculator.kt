package navigation

import android.content.Context
import android.location.Location
import model.GeoPoint

/**
 * Follows a position along a [RouteModel]: marks reached points as passed and reports the
 * distance to the next point and to the end, arrival, and leaving the route.
 */
class RouteCalculator(private val route: RouteModel) {

    private val dist = FloatArray(1)

    private fun distance(location: Location, p: RoutePoint): Double {
        Location.distanceBetween(location.latitude, location.longitude, p.latitude, p.longitude, dist)
        return dist[0].toDouble()
    }

    fun onLocationChanged(ctx: Context, location: Location): NavState {
        val state = NavState(GeoPoint(location.latitude, location.longitude))
        val points = route.points
        if (points.isEmpty()) {
            state.finished = true
            return state
        }

        // the closest point not passed yet, searched from the last one passed
        val from = route.currentIndex.coerceAtLeast(0)
        var nearest = from
        var nearestDist = Double.MAX_VALUE
        for (i in from until points.size) {
            val d = distance(location, points[i])
            if (d < nearestDist) {
                nearest = i
                nearestDist = d
            }
        }

        if (nearestDist > OFF_ROUTE_DISTANCE) {
            state.state = NavStatus.OffRoute
            state.rerouting = true
            return state
        }

        if (nearestDist <= ARRIVAL_RADIUS) {
            route.markPassed(points[nearest])
            if (nearest == points.size - 1) {
                state.state = NavStatus.OnRoute
                state.finished = true
                route.currentPoint = points[nearest]
                return state
            }
        }

        val target = if (points[nearest].passed) route.getProgressFrom(points[nearest]).point ?: points.last() else points[nearest]
        route.currentPoint = target
        points.forEachIndexed { i, p -> p.active = i >= route.currentIndex }
        state.state = NavStatus.OnRoute
        state.distanceNext = distance(location, target)
        state.distanceLeft = state.distanceNext + (route.totalLength - target.distFromStart)
        state.nextLocation = GeoPoint(target.latitude, target.longitude)
        return state
    }

    companion object {
        /** Within this many metres a route point counts as reached. */
        private const val ARRIVAL_RADIUS = 25.0
        /** Farther than this from every remaining point, the position is off the route. */
        private const val OFF_ROUTE_DISTANCE = 100.0
    }
}
