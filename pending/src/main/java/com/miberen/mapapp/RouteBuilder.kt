package com.miberen.mapapp

import android.content.Context
import geo.DistanceCalculator
import app.geo.LocationOffsetCalculator
import model.GeoPoint
import styles.RouteStyleOption
import styles.SingleSegmentStyle
import styles.StyleOption

/**
 * Builds a route outline that surrounds the points of a track from
 * one point to another.
 */
class RouteBuilder(ctx: Context) {

    companion object {
        // the next route ID to use.
        private var nextId: Long = 0

        fun takeNextId(): Long {
            return nextId++
        }
    }

    private val segmentHelper = DistanceCalculator.VincentyCalculator()
    private val pointCalculator = LocationOffsetCalculator()
    private val context: Context = ctx

    /**
     * Build a route within the "point track". If the start and end point have the same index,
     * the result will automatically be a SingleSegmentStyle.
     *
     * @param track The point track.
     * @param startIdx The start point.
     * @param endIdx The end point.
     * @return A route style option.
     */
    fun buildRoute(track: ArrayList<GeoPoint>, startIdx: Int, endIdx: Int): StyleOption {
        // Equal indices produce a single-segment style with the same 15.0 offset used for the
        // outline.
        if (startIdx == endIdx) return  SingleSegmentStyle(context, takeNextId(), track[startIdx], 15.0)

        val rightLocs = ArrayList<GeoPoint>()
        val leftLocs = ArrayList<GeoPoint>()

        val result = RouteStyleOption(context, takeNextId())

        for (i in startIdx..endIdx) {
            val prevPoint = track[i]
            val nextPoint = if (i < endIdx) track[i + 1] else prevPoint

            // The first track point has no predecessor and uses itself.
            val prevLoc = if (i > 0) track[i - 1] else prevPoint

            val inv = segmentHelper.inverseLocations(prevLoc, prevPoint)
            val outv = segmentHelper.inverseLocations(prevPoint, nextPoint)

            val bearing = inv.finalBearing
            val bearing2 = outv.initialBearing

            // The side points lie along avg + 90, e.g. bearings 80° and 100° average to 90°,
            // giving direction 180°.
            val avg = ((bearing + ((bearing2 - bearing + 540.0) % 360.0 - 180.0) / 2.0) % 360.0 + 360.0) % 360.0

            val splitPoints = pointCalculator.createPointPair(prevPoint, 15.0, avg + 90)
            rightLocs.add(splitPoints.first)
            leftLocs.add(splitPoints.second)
        }

        // The left side is reversed and appended after the right, so the points run out along one
        // side and back along the other.
        leftLocs.reverse()
        rightLocs.addAll(leftLocs)

        for (p in rightLocs) {
            result.addPoint(p)
        }

        return result
    }
}
