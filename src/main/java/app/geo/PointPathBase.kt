package app.geo

/**
 * Base for paths that map a parameter, such as distance or time, to an interpolated TrackingState.
 * The flags below choose which optional values are filled.
 */
abstract class PointPathBase {

    /**
     * If set to true and the points are [TrackPoint] instances,
     * their altitude is interpolated too.
     */
    var isAltitudeEnabled = false

    /**
     * If set to true, and point instances [TrackPoint.hasSpeed]
     * `true`, then the point speed data is interpolated too
     * and the result is set as [TrackingState.azimuth], marked with
     * [TrackingState.locked].
     */
    var isSpeedEnabled = false

    /**
     * Optional interpolator for the elevation of interpolated points.
     */
    var interpolator: DistanceTrackPath.Interpolator? = null
    abstract fun getPointOnPath(o: Any, reuse: TrackingState? = null): TrackingState

    /**
     * Every timestamp write also sets active, so active marks that the timestamp is valid.
     */
    protected fun setTimestamp(reuse: TrackingState, l: Long) {
        reuse.timestamp = l
        reuse.setActive(true)
    }
}
