/*
 * Orders a route's middle points greedily from both ends, keeping the first and last input points
 * fixed. Each round appends the unvisited point nearest the end of the head list, then prepends
 * the unvisited point nearest the start of the tail list, and the head and tail are finally
 * joined.
 */
package com.miberen.mapapp

import model.GeoPoint
import app.geo.GeoDistance

class RouteOrderer {
    private val unvisited = ArrayList<GeoPoint>()

    private val orderedListHead = ArrayList<GeoPoint>()
    private val orderedListTail = ArrayList<GeoPoint>()

    private val distanceCalc: GeoDistance = GeoDistance()

    private fun findNearestPoint(source: GeoPoint): GeoPoint? {
        var dMin = Double.MAX_VALUE
        var nearest: GeoPoint? = null

        unvisited.forEach {
            val d = distanceCalc.distanceBetweenPoints(it, source)
            if (d < dMin) {
                nearest = it
                dMin = d
            }
        }
        return nearest
    }

    fun orderPoints(points: ArrayList<GeoPoint>?): ArrayList<GeoPoint> {
        // Lists of two or fewer points come back as the same list.
        if (points != null && points.size <= 2) return points
        val cnt = points!!.size

        orderedListHead.add(points[0])
        orderedListTail.add(points[cnt - 1])

        for (i in 1..cnt - 2) {
            unvisited.add(points[i])
        }


        while (unvisited.size > 0) {
            val last = orderedListHead[orderedListHead.size - 1] // get last found point

            val next: GeoPoint? = findNearestPoint(last)
            orderedListHead.add(next!!)
            unvisited.remove(next)

            // With points A,B,C,D,E, round one appends the middle point nearest A to the head and
            // prepends the one nearest E to the tail; round two takes the last point, skipping the
            // tail step.
            if (unvisited.size > 0) {
                // Find the point that is nearest to the first point of the tail.
                val first = orderedListTail[0] // get first found point
                val prev: GeoPoint? = findNearestPoint(first)
                orderedListTail.add(0, prev!!)
                unvisited.remove(prev)
            }
        }

        // The head ends with its latest pick and the tail starts with its latest pick, so both
        // greedy chains meet in the middle.
        orderedListHead.addAll(orderedListTail)

        return orderedListHead
    }
}
