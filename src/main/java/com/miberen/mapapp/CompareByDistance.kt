package com.miberen.mapapp

import app.geo.GeoDistance
import model.GeoPoint

class CompareByDistance : Comparator<GeoPoint> {

    private val distanceCalc = GeoDistance()

    var latitude = 0.0
    var longitude = 0.0

    override fun compare(lhs: GeoPoint, rhs: GeoPoint): Int {

        val d0 = distanceCalc.distanceToCoords(lhs, latitude, longitude)
        val d1 = distanceCalc.distanceToCoords(rhs, latitude, longitude)
        if (d0 == d1) return 0
        // Returns the larger distance truncated to Int, signed by which point is farther. For
        // example, d0=12.7 and d1=3.0 give 12.
        return (Math.max(d0, d1)).toInt().let { if (d0 > d1) it else -it }

    }
}
