package app.model

import model.GeoPoint
import model.GeoPoint2

/**
 * A recorded track point: position plus the optional altitude, time, speed and elevation the
 * recording carried.
 */
class TrackPoint @JvmOverloads constructor(
    private val lat: Double,
    private val lon: Double,
    private val alt: Float = 0f,
    private val hasAlt: Boolean = false,
    private val timeMs: Long = 0L,
    val speed: Float = 0f,
    val hasSpeed: Boolean = false,
    private val ele: Double = 0.0,
    private val hasEle: Boolean = false
) : GeoPoint2 {

    override fun getLatitude() = lat

    override fun getLongitude() = lon

    override fun getAltitude() = alt

    override fun hasAltitude() = hasAlt

    override fun getTime() = timeMs

    override fun getElevation() = ele

    override fun getHasElevation() = hasEle

    /**
     * Both coordinates multiplied by the factor; the other values are dropped.
     */
    fun scale(d: Double) = TrackPoint(lat * d, lon * d)

    /**
     * The coordinate differences of this point minus the other.
     */
    fun subtract(other: TrackPoint) = TrackPoint(lat - other.lat, lon - other.lon)

    /**
     * The dot product of the coordinates.
     */
    fun dot(other: TrackPoint) = lat * other.lat + lon * other.lon

    /**
     * This position (and altitude) as a [GeoPoint].
     */
    fun geoPoint(): GeoPoint {
        val gp = GeoPoint(lat, lon)
        if (hasAlt) gp.setAltitude(alt)
        return gp
    }

    override fun toString() = "lat: $lat, lon: $lon"
}
