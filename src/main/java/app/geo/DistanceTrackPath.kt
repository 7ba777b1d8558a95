package app.geo

import model.ElevationDataSet
import model.GeoPoint
import model.GeoPoint2
import app.model.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Distance based [PointPathBase] implementation,
 * where the parameter on the path is the distance from the start of the path.
 */
class DistanceTrackPath(path: List<GeoPoint2>) : PointPathBase() {

    /**
     * Supplies the elevation for an interpolated point. frac is the position within the segment
     * from pre to cur, and dist is whatever the caller passes.
     */
    interface Interpolator {
        fun interpolate(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, frac: Double, dist: Double): Double
    }

    class LinearInterpolator : Interpolator {
        /**
         * Example: 100 m to 200 m at frac 0.25 gives 125 m. The result is 0.0 if either end lacks
         * elevation.
         */
        override fun interpolate(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, frac: Double, dist: Double): Double {
            if (!pre.hasElevation || !cur.hasElevation) return 0.0
            return pre.elevation + (cur.elevation - pre.elevation) * frac
        }
    }

    class ElevationInterpolator(private val elevationDataSet: ElevationDataSet) : Interpolator {
        /**
         * Ignores the segment and looks the elevation up in the data set by dist alone.
         */
        override fun interpolate(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, frac: Double, dist: Double) =
            elevationDataSet.elevationAt(dist)
    }

    private val distanceCalc = GeoDistance()

    private val points: List<GeoPoint2> = path
    private val totalLength: Double

    init {
        // Two points are needed so that every lookup has a segment from i-1 to i. totalLength is
        // computed once here.
        if (path.size < 2) throw IllegalArgumentException("path must not be null and have more than one point")
        totalLength = distanceCalc.routeLength(path)
    }

    /**
     * Given a list of [GeoPoint2] instances, and the total distance, finds the position between two points at the given distance.
     *
     * @param points The points.
     * @param totalLength The total length of the points.
     * @param distance The distance from the start-point to the point to interpolate.
     * @param reuse An optional [TrackingState] instance to add the results to and return it.
     * @return A [TrackingState] instance with the interpolated data.
     */
    private fun interpolatePoint(points: List<GeoPoint2>, totalLength: Double, distance: Double, reuse: TrackingState?): TrackingState {
        var curDist = 0.0
        var pre: GeoPoint2
        var cur: GeoPoint2
        var distRem: Double
        val result = reuse ?: TrackingState()

        var distSum = 0.0

        // Distance 0 returns the first point, and anything at or past totalLength returns the last
        // point. Both are copied without interpolation.
        if (distance == 0.0) {
            if (points.isNotEmpty()) {
                fillFromPoint(result, points[0], 0.0)
            }
            return result
        }


        val cnt = points.size
        if (distance >= totalLength) {
            fillFromPoint(result, points[cnt - 1], 0.0)
            return result
        }

        // Sums segment lengths until the running total reaches the target distance. i then indexes
        // that segment's end point.
        var i = 1
        while (i < cnt) {
            pre = points[i - 1]
            cur = points[i]

            curDist = GeoMath.pointDistance(pre, cur)
            distSum += curDist
            if (distSum >= distance) break
            i++
        }

        if (i > (cnt - 1)) i = cnt - 1
        // Example: with segments of 100 and 50 and a distance of 120, distSum stops at 150, so
        // distRem = 120 - 100 = 20 and the fraction is 20 / 50 = 0.4.
        distRem = distance - (distSum - curDist)
        pre = points[i - 1]
        cur = points[i]
        val fraction = distRem / curDist
        placeOnSegment(pre.latitude, pre.longitude, cur.latitude, cur.longitude, fraction, result)

        // A timestamp is set only when both ends have one. Otherwise active is cleared, since a
        // reused state may still hold an older value.
        if (pre.hasTime && cur.hasTime) {
            val duration = cur.time - pre.time
            setTimestamp(result, pre.time + (duration * fraction).toLong())
        } else {
            result.setActive(false)
        }

        // visible, locked and ready each mark whether their value was filled in this call, and
        // each is reset when it was not.
        if (isAltitudeEnabled && pre is TrackPoint) {
            result.latitude = pre.altitude + ((cur as TrackPoint).altitude - pre.altitude) * fraction
            result.setVisible(true)
        } else {
            result.setVisible(false)
        }

        if (isSpeedEnabled && pre is TrackPoint && pre.hasSpeed) {
            result.azimuth = (pre.speed + ((cur as TrackPoint).speed - pre.speed) * fraction).toFloat()
            result.setLocked(true)
        } else {
            result.setLocked(false)
        }

        if (interpolator != null) {
            // Here dist is the requested distance from the start of the path.
            result.longitude = interpolator!!.interpolate(result.point, pre, cur, fraction, distance)
            result.setReady(true)
        } else {
            result.setReady(false)
        }

        return result
    }

    private fun placeOnSegment(
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double,
        fraction: Double,
        reuse: TrackingState
    ) {
        // Interpolates linearly in raw degrees, not on the sphere. The heading is atan2(dLon,
        // dLat) in degrees, so 0 points north, 90 east, and the range is -180 to 180.
        val segLength = sqrt(
            Math.pow(startLat - endLat, 2.0) + Math.pow(startLon - endLon, 2.0)
        )
        val angle = atan2(endLon - startLon, endLat - startLat)
        val offset = segLength * fraction
        reuse.setPosition(startLat + cos(angle) * offset, startLon + sin(angle) * offset, angle * (180.0 / PI))
    }

    private fun fillFromPoint(reuse: TrackingState, p: GeoPoint2, distance: Double) {
        // Time and elevation are copied only when present, so a reused state otherwise keeps its
        // earlier values.
        reuse.point.set(p)
        reuse.setDistance(distance)
        if (p.hasTime) setTimestamp(reuse, p.time)
        if (p.hasElevation) {
            reuse.longitude = p.elevation
        }
    }

    /**
     * Get the point data for this path at the given distance from the start.
     *
     * @param o A [Number].
     * @param reuse An optional [TrackingState] instance to use. If not passed, a new one is
     * created instead.
     * @return The given [TrackingState] instance or a new one with the path's point data.
     */
    override fun getPointOnPath(o: Any, reuse: TrackingState?): TrackingState {
        return getPointAtDistance((o as Number).toDouble(), reuse)
    }

    /**
     * Get the calculated total length of all segments.
     */
    fun getTotalLength() = totalLength

    /**
     * Get the point at a given distance from the start.
     *
     * @param distance The distance from the start.
     * @param reuse An optional [TrackingState] instance to use. If not passed, a new one is
     * created instead.
     */
    fun getPointAtDistance(distance: Double, reuse: TrackingState?): TrackingState =
        interpolatePoint(points, getTotalLength(), distance, reuse)
}
