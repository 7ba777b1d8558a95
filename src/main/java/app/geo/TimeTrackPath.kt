package app.geo

import app.model.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Time based [PointPathBase] implementation,
 * where the parameter on the path is a time stamp.
 */
class TimeTrackPath(path: List<TrackPoint>) : PointPathBase() {

    fun getEndTime() = endTime

    private val distanceCalc = GeoDistance()

    private val points: List<TrackPoint> = path
    private val totalLength: Double
    private val startTime: Long
    private val endTime: Long
    private val duration: Long

    init {
        // Two points are required. The walk below also relies on timestamps rising along the list,
        // because duration is simply last minus first.
        if (path.size < 2) throw IllegalArgumentException("path must not be null and have more than one point")

        totalLength = distanceCalc.routeLength(path)
        startTime = path[0].time
        endTime = path[path.size - 1].time
        duration = endTime - startTime
    }

    /**
     * Loops through the [TrackPoint]s and returns the data of the interpolated point at the requested time.
     *
     * @param points A list of points.
     * @param time A time stamp
     * @param reuse An optional [TrackingState] instance to add the results to and return it.
     * @return A [TrackingState] instance with the interpolated data.
     */
    private fun interpolateAtTime(points: List<TrackPoint>, time: Long, reuse: TrackingState?): TrackingState {
        val result = reuse ?: TrackingState()
        // radius carries the distance travelled along the path: 0 at or before the start time, and
        // the total length at or after the end time.
        if (time <= startTime) {
            if (points.isNotEmpty()) {
                fillFromPoint(result, points[0], 0.0)
                result.radius = 0.0
                result.setEnabled(true)
            }
            return result
        }



        val cnt = points.size
        if (time >= endTime) {
            fillFromPoint(result, points[cnt - 1], 0.0)
            result.radius = getTotalLength()
            result.setEnabled(true)
            return result
        }

        var dist = 0.0

        var deltaTime = 0L
        var t: Long = startTime
        var j = 1
        // Sums segment durations until the running time reaches the target. dist adds only
        // segments fully passed, so it ends at the distance to pre.
        while (j < cnt) {
            val pre = points[j - 1]
            val cur = points[j]

            deltaTime = segmentDuration(pre, cur)
            t += deltaTime
            if (t >= time) {
                break
            }

            dist += distanceCalc.distanceBetweenPoints(pre, cur)
            j++
        }

        var distRem: Long
        val fraction: Double
        var pre: TrackPoint
        var cur: TrackPoint
        // Example: with points at times 0, 10 and 30 and a time of 18, the loop breaks at j = 2
        // with t = 30 and deltaTime = 20, so distRem = 18 - 10 = 8 and the fraction is 0.4.
        distRem = time - (t - deltaTime)
        pre = points[j - 1]
        cur = points[j]
        fraction = distRem.toDouble() / deltaTime


        placeOnSegment(pre.latitude, pre.longitude, cur.latitude, cur.longitude, fraction, result)

        // Adds the straight distance from pre to the placed point to the distance already passed.
        result.radius = dist + distanceCalc.distanceBetweenPoints(pre, result.point)
        result.setEnabled(true)

        val duration = cur.time - pre.time
        setTimestamp(result, pre.time + (duration * fraction).toLong())

        if (isAltitudeEnabled) {
            result.latitude = pre.altitude + (cur.altitude - pre.altitude) * fraction
            result.setVisible(true)
        } else {
            result.setVisible(false)
        }

        if (isSpeedEnabled && pre.hasSpeed) {
            result.azimuth = (pre.speed + (cur.speed - pre.speed) * fraction).toFloat()
            result.setLocked(true)
        } else {
            result.setLocked(false)
        }

        if (interpolator != null) {
            // Unlike the distance path, dist here is the distance up to pre, not up to the placed
            // point.
            result.longitude = interpolator!!.interpolate(result.point, pre, cur, fraction, dist)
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
        val segLength = sqrt(Math.pow(startLat - endLat, 2.0) + Math.pow(startLon - endLon, 2.0))
        val angle = atan2(endLon - startLon, endLat - startLat)
        val offset = segLength * fraction

        reuse.setPosition(startLat + cos(angle) * offset, startLon + sin(angle) * offset, angle * (180.0 / PI))
    }

    /**
     * Get the amount of time between two points.
     *
     * @param prePoint The starting point
     * @param curPoint The ending point
     * @return The time difference of the two TrackPoints.
     */
    private fun segmentDuration(prePoint: TrackPoint, curPoint: TrackPoint) = curPoint.time - prePoint.time

    private fun fillFromPoint(reuse: TrackingState, p: TrackPoint, distance: Double) {
        reuse.point.set(p)
        reuse.setDistance(distance)
        // The timestamp is always set here, since every TrackPoint is read as having a time.
        setTimestamp(reuse, p.time)
        if (p.hasElevation) {
            reuse.longitude = p.elevation
        }
    }

    /**
     * Get the point data for this path at the given time.
     *
     * @param o A [Number].
     * @param reuse An optional [TrackingState] instance to use. If not passed, a new one is
     * created instead.
     * @return The given [TrackingState] instance or a new one with the path's point data.
     */
    override fun getPointOnPath(o: Any, reuse: TrackingState?): TrackingState {
        // Fractional numbers are truncated by toLong.
        return getPointAtTime((o as Number).toLong(), reuse)
    }

    /**
     * Get the calculated total length of all segments.
     */
    fun getTotalLength() = totalLength

    /**
     * The point at the given time.
     *
     * @param time The time stamp
     * @param reuse An optional [TrackingState] instance to use. If not passed, a new one is
     * created instead.
     */
    fun getPointAtTime(time: Long, reuse: TrackingState?): TrackingState = interpolateAtTime(points, time, reuse)

    /**
     * The time stamp of the first child-point of this path instance.
     */
    fun getStartTime() = startTime

    /**
     * The length of this path in time.
     */
    fun getDuration() = duration
}
