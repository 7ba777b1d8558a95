package com.miberen.mapapp

import java.util.Calendar

/**
 * Estimate move times for a speed, metric and extra-factor.
 *
 */
class TimeEstimator(time: Long? = null) {

    private val cal: Calendar = Calendar.getInstance()

    /**
     * When no time is given, estimates start from the current time.
     */
    private var baseTime: Long = time ?: System.currentTimeMillis()

    /**
     * -1 marks that estimate has not run yet. time returns -1 until then.
     */
    private var offset = -1L

    private val time: Long
        get() = if (offset == -1L) {
            -1L
        } else {
            cal.timeInMillis = baseTime
            // The full offset is added to the base time in milliseconds.
            cal.timeInMillis = baseTime + offset
            cal.timeInMillis
        }

    /**
     * Estimate the time a route needs given it's length in metric units and given a speed in metric units
     * and an optional extra factor.
     *
     * @param route if given, it is filled with the values and returned.
     */
    fun estimate(metricDist: Float, metricSpeed: Float, extraFactor: Float, route: RouteSummary?): RouteSummary {
        val result = route ?: RouteSummary()
        // Distance divided by speed gives seconds, converted to ms. For example, 1000 m at 2 m/s
        // gives 500 s, which is 500000 ms.
        offset = ((metricDist / metricSpeed) * 1000.0).toLong()
        if (extraFactor > 0) {
            // Adds 600/extraFactor hours. A factor of 600 adds 3600000 ms. Zero or negative
            // factors add nothing.
            offset += (600.0 / extraFactor * 60.0 * 60.0 * 1000).toLong()
        }

        result.fixTimeMs = this.time
        result.deltaTimeInMs = this.offset
        result.accuracy = RouteSummary.Accuracy.NORMAL

        return result
    }
}
