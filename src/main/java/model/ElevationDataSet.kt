package model

import android.location.Location

/**
 * The elevation profile of a path: for each point with an altitude, its distance from the start
 * (measured along all points) and its altitude, plus min/max, gain/loss and interpolation.
 */
class ElevationDataSet {

    /**
     * One profile sample: distance from the start in metres and altitude in metres.
     */
    class ElevationSample(val distance: Float, val elevation: Float)

    interface ElevationDataSetCallback {
        fun onLoaded(dataSet: ElevationDataSet)

        fun onError()
    }

    var samples = ArrayList<ElevationSample>()
        private set

    /**
     * The path length in metres.
     */
    var totalDistance = 0.0
        private set

    var minElevation = 0.0
        private set

    var maxElevation = 0.0
        private set

    /**
     * Distances from the start (metres) where a new segment of the path (e.g. a route leg)
     * begins; shown as lines in the profile. Null when the path is one segment.
     */
    var segmentDistances: List<Double>? = null

    private var gain = 0.0
    private var loss = 0.0

    /**
     * Where the altitudes came from (the caller's code, e.g. 2 for fetched ones).
     */
    private var sourceType = 0

    /**
     * True if at least one point had an altitude.
     */
    val hasElevations: Boolean
        get() = samples.isNotEmpty()

    fun hasAltitudes(): Boolean = hasElevations

    fun getSourceType(): Int = sourceType

    fun setSourceType(type: Int) {
        sourceType = type
    }

    /** What [getSourceType] means, for the user: 2 = the elevation service, else the points' own. */
    fun getSourceName(ctx: android.content.Context): String = ctx.getString(
        if (sourceType == 2) com.miberen.mapapp.R.string.altSourceService else com.miberen.mapapp.R.string.altSourcePoints
    )

    fun getMinAltitude(): Double = minElevation

    fun getMaxAltitude(): Double = maxElevation

    /**
     * The sum of all climbs between consecutive samples, in metres.
     */
    fun getAltitudeGain(): Double = gain

    /**
     * The sum of all descents between consecutive samples, in metres (a positive number).
     */
    fun getAltitudeLoss(): Double = loss

    /**
     * Builds the profile from the points; points without altitude count for the distance only.
     */
    fun load(points: List<GeoPoint2>): ElevationDataSet {
        val list = ArrayList<ElevationSample>()
        val result = FloatArray(1)
        var dist = 0.0
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE
        var up = 0.0
        var down = 0.0
        var prev: GeoPoint2? = null
        for (p in points) {
            if (prev != null) {
                Location.distanceBetween(prev.latitude, prev.longitude, p.latitude, p.longitude, result)
                dist += result[0]
            }
            prev = p
            if (!p.hasAltitude()) continue
            val alt = p.altitude.toDouble()
            if (list.isNotEmpty()) {
                val diff = alt - list[list.size - 1].elevation
                if (diff > 0) up += diff else down -= diff
            }
            min = minOf(min, alt)
            max = maxOf(max, alt)
            list.add(ElevationSample(dist.toFloat(), p.altitude))
        }
        samples = list
        totalDistance = dist
        minElevation = if (list.isEmpty()) 0.0 else min
        maxElevation = if (list.isEmpty()) 0.0 else max
        gain = up
        loss = down
        return this
    }

    /**
     * Builds the profile and tells the callback: onLoaded when there are altitudes, onError
     * otherwise.
     */
    fun load(points: List<GeoPoint2>, callback: ElevationDataSetCallback): ElevationDataSet {
        load(points)
        if (hasElevations) callback.onLoaded(this) else callback.onError()
        return this
    }

    /**
     * The altitude at the given distance from the start, interpolated linearly between the
     * samples around it; before the first or after the last sample their altitude. 0 without
     * samples.
     */
    fun elevationAt(distance: Double): Double {
        if (samples.isEmpty()) return 0.0
        val first = samples[0]
        if (distance <= first.distance) return first.elevation.toDouble()
        for (i in 1 until samples.size) {
            val b = samples[i]
            if (distance <= b.distance) {
                val a = samples[i - 1]
                val span = (b.distance - a.distance).toDouble()
                if (span <= 0.0) return b.elevation.toDouble()
                val f = (distance - a.distance) / span
                return a.elevation + (b.elevation - a.elevation) * f
            }
        }
        return samples[samples.size - 1].elevation.toDouble()
    }
}
