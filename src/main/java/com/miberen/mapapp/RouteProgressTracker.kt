package com.miberen.mapapp

import model.GeoPoint
import android.location.Location
import app.geo.GeoDistance
import app.geo.GeoMath
import app.geo.Logger

/**
 * The route must hold at least one point, or reading the first and last entries throws. The list
 * is kept as passed, not copied, but waypointCount is fixed at construction.
 */
class RouteProgressTracker(route: ArrayList<GeoPoint>) {

    private val waypoints = route
    private val waypointCount = waypoints.size
    private val distanceCalculator = GeoDistance()

    private var currentIndex = 0
    private var currentWaypoint: GeoPoint? = waypoints[currentIndex]
    private val destination = waypoints[waypoints.lastIndex]
    private val totalLength = GeoMath.helper.pathLength(waypoints)

    private var nextWaypoint: GeoPoint? = null
    private var onLastSegment = false
    var finished = false
        private set
    private var trend: DistanceTrend? = null
    private var pendingTrend: DistanceTrend? = null

    fun getTotalLength(): Double {
        return totalLength
    }

    fun getCurrentWaypoint(): GeoPoint? {
        return currentWaypoint
    }

    fun getWaypointLabel(): String {
        return currentWaypoint?.getStringAttribute("label") ?: (currentIndex + 1).toString()
    }

    fun getRemainingLength(): Double {
        return remainingLength

    }

    /**
     * Property initializers run in declaration order, so this works only because totalLength is
     * declared above; moved higher, it would read 0.0.
     */
    private var remainingLength = getTotalLength()

    private var lastLocation: Location? = null

    /**
     * @return true on the first usable fix, when another waypoint became the current one
     * or when the route was finished, else false
     */
    fun onLocationUpdate(loc: Location): Boolean {
        if (finished) return false
        // Fixes reporting accuracy worse than 150 are dropped; fixes without any accuracy pass.
        if (loc.hasAccuracy() && loc.accuracy > 150) return false

        // The first usable fix is only stored, with no distance check.
        if (lastLocation == null) {
            lastLocation = loc
            return true
        }

        val distance = distanceCalculator.distanceToCoords(currentWaypoint!!, loc.latitude, loc.longitude)
        lastLocation = loc

        if (distance <= 25) {
            // Finishing needs another arrival within 25 after onLastSegment became true.
            if (onLastSegment) {
                finished = true
                return true
            }
            val transitioned = advanceToNextWaypoint()
            onLastSegment = isAtLastIndex()
            return transitioned
        }

        if (isApproachingWaypoint(loc, distance)) {
            val transitioned = jumpToNearestWaypoint(loc)
            onLastSegment = isAtLastIndex()
            return transitioned
        }
        return false
    }

    private fun isAtLastIndex(): Boolean {
        return currentIndex == waypointCount - 1
    }

    /**
     * Adds the distance sample to the trend of the current waypoint.
     *
     * @return true if the distance has kept growing for several samples in a row
     */
    private fun isApproachingWaypoint(location: Location, distance: Double): Boolean {
        val trend = this.trend ?: DistanceTrend().also { this.trend = it }

        trend.addDistanceSample(distance)
        // Needs four samples: a baseline, then three rises of more than 10 each against the last
        // recorded distance. Example: 100, 115, 130, 145 returns true on 145.
        return trend.getDirection() == DistanceTrend.MOVING_AWAY && trend.getStreakLength() >= 2
    }

    private fun advanceToNextWaypoint(): Boolean {
        // Never moves past index waypointCount - 1; returns false there and leaves all state
        // unchanged.
        if (currentIndex >= waypointCount - 1) return false

        // Move to next waypoint
        currentWaypoint = waypoints[++currentIndex]
        // A new current waypoint starts a fresh trend with its own baseline.
        trend = null
        pendingTrend = null
        nextWaypoint = if (currentIndex < waypointCount - 2) {
            waypoints[currentIndex + 1]
        } else {
            null
        }

        updateRemainingLength()

        return true
    }

    private fun jumpToNearestWaypoint(loc: Location): Boolean {
        // Find nearest waypoint ahead
        val nearest = findNearestWaypoint(loc) ?: return false

        // Only jump forward along the route
        val nearestIndex = waypoints.subList(currentIndex + 1, waypointCount).indexOf(nearest) + currentIndex + 1

        // The search starts after currentIndex, so a point repeated earlier in the route is not
        // matched.
        if (nearestIndex > currentIndex) {
            currentWaypoint = nearest
            currentIndex = nearestIndex
            trend = null
            pendingTrend = null
            nextWaypoint = if (currentIndex < waypointCount - 2) {
                waypoints[currentIndex + 1]
            } else {
                null
            }

            updateRemainingLength()

            return true
        }

        return false
    }

    /**
     * Calculate remaining route distance from the current waypoint
     */
    private fun updateRemainingLength() {
        remainingLength = GeoMath.helper.pathLengthFrom(
            waypoints, currentIndex
        )
    }

    /**
     * Find nearest waypoint to current location (ahead of current leg)
     */
    private fun findNearestWaypoint(location: Location): GeoPoint? {
        val lat = location.latitude
        val lng = location.longitude

        // Only check waypoints ahead (not behind us)
        var nearest: GeoPoint? = null
        var minDistance = Int.MAX_VALUE.toDouble()
        // Only points after the current one are searched; an empty range returns null.
        for (i in currentIndex + 1 until waypointCount) {
            val waypoint = waypoints[i]
            val distance = distanceCalculator.distanceToCoords(waypoint, lat, lng)
            if (distance < minDistance) {
                minDistance = distance
                nearest = waypoint
            }
        }
        return nearest
    }

    /**
     * Helper class to track whether the distance to a waypoint grows or shrinks
     */
    private class DistanceTrend {
        private var minDistance = 0.0
        private var lastDistance = -1.0
        private var direction: Int = 0
        private var streakLength: Int = 0

        fun addDistanceSample(distance: Double) {
            // -1.0 marks that no sample has been taken yet.
            if (lastDistance == -1.0) {
                minDistance = distance
                lastDistance = distance
                return
            }

            val delta = lastDistance - distance
            Logger.info("delta: $delta")
            when {
                // Changes of 10 or less leave lastDistance alone, so slow drift adds up. Example:
                // 100, 105, 112 counts as a rise of 12 against 100.
                delta > 10 -> {
                    if (direction == MOVING_TOWARDS) {
                        streakLength++
                    } else {
                        direction = MOVING_TOWARDS
                        // A change of direction restarts the streak at 0, so the first sample in
                        // the new direction does not count.
                        streakLength = 0
                    }
                    lastDistance = distance
                }

                delta < -10 -> {
                    if (direction == MOVING_AWAY) {
                        streakLength++
                    } else {
                        direction = MOVING_AWAY
                        streakLength = 0
                    }
                    lastDistance = distance
                }
            }

            if (distance < minDistance) {
                minDistance = distance
            }

            Logger.info(if (direction == MOVING_AWAY) "moving away" else "moving towards")
        }

        fun getDirection(): Int {
            return direction
        }

        fun getStreakLength(): Int {
            return streakLength
        }

        companion object {
            const val MOVING_AWAY = 1
            const val MOVING_TOWARDS = 2
        }
    }

}
