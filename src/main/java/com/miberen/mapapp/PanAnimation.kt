package com.miberen.mapapp

import app.geo.DistanceCalculator
import model.GeoPoint

class PanAnimation(duration: Long, startPoint: GeoPoint, endPoint: GeoPoint) :
        TimedAnimation(duration, startPoint, endPoint) {
    private val geoCalc = DistanceCalculator.VincentyCalculator()
    private val startCopy = GeoPoint().apply { copyFrom(startPoint) }
    private val tmpGeo = GeoPoint()
    private val totalDistance = geoCalc.distance(startCopy, endPoint)
    private var bearing = geoCalc.inverseLocations(startPoint, endPoint).initialBearing

    /**
     * Moves the center along a Vincenty path from the start, on the initial bearing. Past
     * totalDuration the center is not moved.
     */
    override fun onUpdate(time: Long) {
        val v = view ?: return
        val atEnd = time > totalDuration
        if (!atEnd) {
            // Fraction of the duration shaped by the interpolator. For example, 250 of 1000 ms
            // passes 0.25 through the interpolator.
            val timeStep = interpolator.getInterpolation(time / duration.toFloat())
            geoCalc.destination(startCopy, totalDistance * timeStep, bearing, tmpGeo)
            v.setMapCenter(tmpGeo)
        }
    }
}
