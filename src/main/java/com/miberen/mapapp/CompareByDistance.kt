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
        // Returns 1 when lhs is farther, otherwise -1. For
        // example, d0=12.7 and d1=3.0 give 1.
        return if (d0 > d1) 1 else -1

    }
}
