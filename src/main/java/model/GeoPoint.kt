package model

import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.util.Projection

/**
 * Custom geo point intended to be used with the drawing/math stuff and also supporting more infos
 * than a plain [GeoPoint2].
 *
 * Units for lat and lon are decimal degrees.
 *
 * @param lat Latitude in decimal degrees.
 * @param lon Longitude in decimal degrees.
 */
class GeoPoint(
    lat: Double = 0.0,
    lon: Double = 0.0
) : GeoPoint2, Parcelable {

    var lat: Double = lat
        private set

    var lon: Double = lon
        private set

    val timestamp: Long = 0

    /**
     * Altitude in metres; only meaningful when [hasAltitude] is true.
     */
    private var alt = 0f
    private var altSet = false

    /**
     * Optional key/value extras.
     */
    private var extras: HashMap<String, String>? = null

    var bearing = 0f
        set(bearing) {
            field = bearing
            isBearingSet = true
        }

    var isBearingSet = false
        private set

    /**
     * Every caller passes the altitude (elevation) in metres as the third value.
     */
    constructor(lat: Double, lon: Double, altitude: Float) : this(lat, lon) {
        setAltitude(altitude)
    }

    /**
     * The read order must match writeToParcel: lat, lon, bearing, bearing flag, bundle, altitude
     * flag, altitude.
     */
    constructor(p: Parcel) : this() {
        lat = p.readDouble()
        lon = p.readDouble()
        // The bearing setter marks the bearing as set, so the next line must come after it to
        // restore the parcelled flag.
        bearing = p.readFloat()
        isBearingSet = p.readInt() > 0

        val bundle = p.readBundle()
        if (bundle != null) {
            extras = HashMap()
            for (key in bundle.keySet()) {
                // writeToParcel only puts strings, so each value is non-null here. Any other
                // bundle value would throw.
                extras!![key] = bundle.getString(key)!!
            }
        }
        if (p.readInt() > 0) setAltitude(p.readFloat())
    }

    /**
     * Factory constructor for a deep clone.
     *
     * @param toCopy Copy from this [GeoPoint].
     */
    constructor(toCopy: GeoPoint) : this() {
        lat = toCopy.lat
        lon = toCopy.lon
        if (toCopy.altSet) setAltitude(toCopy.alt)
        // The bearing is copied only when set, so the copy's isBearingSet matches the source.
        if (toCopy.isBearingSet) {
            bearing = toCopy.bearing
        }
        // The map is copied, so a later setExtra on either point leaves the other unchanged.
        toCopy.extras?.let { extras = HashMap(it) }
    }

    /**
     * Copies the position (and altitude) of any other position type.
     */
    constructor(toCopy: GeoPoint2) : this(toCopy.latitude, toCopy.longitude) {
        if (toCopy.hasAltitude()) setAltitude(toCopy.altitude)
    }

    override fun getLatitude(): Double = lat

    override fun getLongitude(): Double = lon

    override fun getAltitude(): Float = alt

    override fun hasAltitude(): Boolean = altSet

    fun setAltitude(altitude: Float) {
        alt = altitude
        altSet = true
    }

    fun scale(scaleBy: Double): GeoPoint {
        // The result has no bearing and no extras. For example, (10, 20) scaled by 0.5 gives (5,
        // 10).
        return GeoPoint(this.lat * scaleBy, this.lon * scaleBy)
    }

    /**
     * Copy the given geo point into this geo point by simply copy the latitude and longitude (no extras at the moment).
     *
     * @param other The geo point to copy the data from.
     * @return Returns this instance for convenience.
     */
    fun copyFrom(other: GeoPoint): GeoPoint {
        lat = other.lat
        lon = other.lon
        return this
    }

    /**
     * Unlike the GeoPoint overload, this returns nothing.
     */
    fun copyFrom(other: GeoPoint2) {
        lat = other.latitude
        lon = other.longitude
    }

    /**
     * Helper method to get the extra value by key.
     *
     * @param key the key to lookup the extra value.
     * @return The value if found, `null` else.
     */
    fun getStringAttribute(key: String): String? {
        return if (extras != null) extras!![key] else null
    }

    /**
     * Helper method to add an extra value with a key.
     * @param key The key to assign the value to.
     * @param value The extra value to put into the extras [HashMap].
     */
    fun setExtra(key: String, value: String) {
        if (extras == null) {
            extras = HashMap()
        }
        extras!![key] = value
    }

    /**
     * Set the lat/lon values.
     *
     * @param lat Latitude in decimal degrees.
     * @param lon Longitude in decimal degrees.
     */
    fun set(lat: Double, lon: Double): GeoPoint {
        this.lat = lat
        this.lon = lon
        return this
    }

    /**
     * Set the lat/lon values from another position.
     */
    fun set(other: GeoPoint2): GeoPoint = set(other.latitude, other.longitude)

    fun copyAttributesFrom(point: GeoPoint?) {
        point?.extras?.let { extras = HashMap(it) }
    }

    /**
     * Calculate the standard dot product of the coordinates of this with that of v.
     *
     * @param v The [GeoPoint] that hold the 2nd part of the product. The arguments are not commutative.
     * @return The dot product.
     */
    fun dot(v: GeoPoint): Double {
        // Example: (1, 2) dot (3, 4) = 1*3 + 2*4 = 11.
        return this.lat * v.lat + this.lon * v.lon
    }

    /**
     * Subtracts the given point from this point.
     * @param other the other point.
     * @return A new point holding the coordinate differences.
     */
    fun subtract(other: GeoPoint): GeoPoint {
        return GeoPoint(this.lat - other.lat, this.lon - other.lon)
    }

    /**
     * Brings the coordinates into range: latitude clamped to -90..90, longitude wrapped into
     * -180..180.
     *
     * @return Returns this instance for convenience.
     */
    fun normalize(): GeoPoint {
        lat = Projection.normalizeLatitude(lat)
        lon = Projection.normalizeLongitude(lon)
        return this
    }

    fun project(): GeoPoint {
        // This changes this point in place and returns it, so calling it twice projects twice.
        this.lat = Projection.projectLat(lat)
        this.lon = Projection.projectLon(lon)
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        // Only lat and lon are compared. Bearing, its flag and extras are ignored.
        return other != null && other is GeoPoint && this.lat == other.lat && this.lon == other.lon
    }

    override fun hashCode(): Int {
        return 31 * lat.hashCode() + lon.hashCode()
    }

    override fun toString(): String {
        return "lat: $lat, lon: $lon"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(lat)
        dest.writeDouble(lon)
        dest.writeFloat(bearing)
        dest.writeInt(if (isBearingSet) 1 else 0)
        extras?.let {
            val bundle = Bundle().apply {
                it.forEach {
                    this.putString(it.key, it.value)
                }
            }
            dest.writeBundle(bundle)
        } ?: dest.writeBundle(null)
        dest.writeInt(if (altSet) 1 else 0)
        if (altSet) dest.writeFloat(alt)
    }

    companion object {

        @JvmStatic
        fun toE6(degrees: Double): Int {
            // The value is truncated toward zero: 1.5 gives 1500000, and -0.0000019 gives -1.
            return (degrees * 1E6).toInt()
        }

        @JvmStatic
        fun toDegrees(micro: Int): Double {
            // Example: 52500000 gives 52.5.
            return micro.toDouble() / 1E6
        }

        /**
         * The position of a [Location], with its altitude when it has one.
         */
        @JvmStatic
        fun fromLocation(loc: Location): GeoPoint {
            val gp = GeoPoint(loc.latitude, loc.longitude)
            if (loc.hasAltitude()) gp.setAltitude(loc.altitude.toFloat())
            return gp
        }

        @JvmField
        val CREATOR: Parcelable.Creator<GeoPoint> = object : Parcelable.Creator<GeoPoint> {
            override fun createFromParcel(`in`: Parcel): GeoPoint {
                return GeoPoint(`in`)
            }

            override fun newArray(size: Int): Array<GeoPoint?> {
                return arrayOfNulls(size)
            }
        }
    }
}
