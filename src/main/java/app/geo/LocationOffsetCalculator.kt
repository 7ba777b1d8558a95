package app.geo

import model.GeoPoint
import model.GeoPoint2
import model.GeoPointPair

class LocationOffsetCalculator {
    private val geodesic = DistanceCalculator.VincentyCalculator()

    /**
     * Returns two points, each distance/2 from point on opposite bearings, so they are distance
     * apart with point midway. E.g. distance 10 at bearing 90 gives one point 5 east and one 5
     * west.
     */
    fun createPointPair(point: GeoPoint2, distance: Double, bearing: Double): GeoPointPair {
        val loc1 = GeoPoint()
        val loc2 = GeoPoint()

        geodesic.destination(point, distance / 2, bearing, loc1)
        geodesic.destination(point, distance / 2, bearing + 180, loc2)

        return GeoPointPair(loc1, loc2)
    }

    //Find corner point between three points
    fun createCorner(loc1: GeoPoint2?, current: GeoPoint2, loc3: GeoPoint2?, distance: Double): GeoPointPair? {
        // With one neighbour missing, the pair is laid perpendicular to the single segment through
        // current.
        if (loc1 == null && loc3 != null) {
            // create from current and loc3
            val result = geodesic.inverseLocations(current, loc3)
            val finalBearing = result.initialBearing + 90
            return createPointPair(current, distance, finalBearing)
        } else if (loc1 != null && loc3 == null) {
            // create from loc1 and current
            val result = geodesic.inverseLocations(loc1, current)
            val finalBearing = result.initialBearing + 90
            return createPointPair(current, distance, finalBearing)
        } else if (loc1 != null && loc3 != null) {
            //create from loc1, current and loc3
            val result1 = geodesic.inverseLocations(loc1, current)
            val result2 = geodesic.inverseLocations(current, loc3)
            // Averages the arrival bearing at current and the departure bearing from it, then
            // turns 90°, so the pair lies across the corner. E.g. bearings 0 and 90 give 45 + 90 =
            // 135.
            val finalBearing = (result1.finalBearing + result2.initialBearing) / 2 + 90
            return createPointPair(current, distance, finalBearing)
        }

        // Reached only when both neighbours are null.
        return null
    }

    /**
     * Projects a point on a line startPoint, endPoint to a given distance
     * @param startPoint start of line
     * @param endPoint point along line
     * @param distance length with which to project
     * @return projected GeoPoint
     */
    fun projectPoint(startPoint: GeoPoint2, endPoint: GeoPoint2, distance: Double): GeoPoint {
        val result = geodesic.inverseLocations(startPoint, endPoint)
        val projectedLocation = GeoPoint()
        // The distance is measured onward from endPoint, along the bearing at which the line
        // arrives there, not from startPoint.
        geodesic.destination(endPoint, distance, result.finalBearing, projectedLocation)
        return projectedLocation
    }
}
