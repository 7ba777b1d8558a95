package com.miberen.mapapp.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.util.Projection

/**
 * Custom [GeoPoint] intended to be used with the drawing/math stuff and also supporting more infos
 * than a usual [GeoPoint].
 *
 * Units for lat and lon are decimal degrees.
 *
 * @param lat Latitude in decimal degrees.
 * @param lon Longitude in decimal degrees.
 */
class AGeoPoint(
    lat: Double = 0.0,
    lon: Double = 0.0
) : GeoPoint, Parcelable {

    override var lat: Double = lat
        private set

    override var lon: Double = lon
        private set

    override val timestamp: Long = 0

    /**
     * Optional key/value extras.
     */
    private var extras: HashMap<String, String>? = null

    override var bearing = 0f
        set(bearing) {
            field = bearing
            isBearingSet = true
        }

    override val isValid: Boolean
        get() = false

    override var isBearingSet = false
        private set

    @JvmOverloads
    constructor(lat: Double, lon: Double, bearing: Float) : this(lat, lon) {
        this.bearing = bearing
    }

    /**
     * The read order must match writeToParcel: lat, lon, bearing, bearing flag, bundle.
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
    }

    /**
     * Factory constructor for a deep clone.
     *
     * @param toCopy Copy from this [AGeoPoint].
     */
    constructor(toCopy: AGeoPoint) : this() {
        lat = toCopy.lat
        lon = toCopy.lon
        // The bearing is copied only when set, so the copy's isBearingSet matches the source.
        if (toCopy.isBearingSet) {
            bearing = toCopy.bearing
        }
        // The map is copied, so a later putExtra on either point leaves the other unchanged.
        toCopy.extras?.let { extras = HashMap(it) }
    }

    fun scale(scaleBy: Double): AGeoPoint {
        // The result has no bearing and no extras. For example, (10, 20) scaled by 0.5 gives (5,
        // 10).
        return AGeoPoint(this.lat * scaleBy, this.lon * scaleBy)
    }

    /**
     * Copy the given geo point into this geo point by simply copy the latitude and longitude (no extras at the moment).
     *
     * @param other The geo point to copy the data from.
     * @return Returns this instance for convenience.
     */
    fun copyFrom(other: AGeoPoint): AGeoPoint {
        lat = other.lat
        lon = other.lon
        return this
    }

    /**
     * Unlike the AGeoPoint overload, this returns nothing.
     */
    fun copyFrom(other: GeoPoint) {
        lat = other.lat
        lon = other.lon
    }

    /**
     * Helper method to get the extra value by key.
     *
     * @param key the key to lookup the extra value.
     * @return The value if found, `null` else.
     */
    fun getExtra(key: String): String? {
        return if (extras != null) extras!![key] else null
    }

    /**
     * Helper method to add an extra value with a key.
     * @param key The key to assign the value to.
     * @param value The extra value to put into the extras [HashMap].
     */
    fun putExtra(key: String, value: String) {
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
    fun setLatLon(lat: Double, lon: Double) {
        this.lat = lat
        this.lon = lon
    }

    fun copyExtras(point: AGeoPoint?) {
        point?.extras?.let { extras = HashMap(it) }
    }

    /**
     * Calculate the standard dot product of the coordinates of this with that of v.
     *
     * @param v The [AGeoPoint] that hold the 2nd part of the product. The arguments are not commutative.
     * @return The dot product.
     */
    fun dot(v: AGeoPoint): Double {
        // Example: (1, 2) dot (3, 4) = 1*3 + 2*4 = 11.
        return this.lat * v.lat + this.lon * v.lon
    }

    /**
     * Subtracts the given point from this point.
     * @param other the other point.
     * @return A new point holding the coordinate differences.
     */
    operator fun minus(other: AGeoPoint): AGeoPoint {
        return AGeoPoint(this.lat - other.lat, this.lon - other.lon)
    }

    fun project(): AGeoPoint {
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
        return other != null && other is AGeoPoint && this.lat == other.lat && this.lon == other.lon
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
    }

    companion object {

        fun degreesToMicro(degrees: Double): Int {
            // The value is truncated toward zero: 1.5 gives 1500000, and -0.0000019 gives -1.
            return (degrees * 1E6).toInt()
        }

        fun microToDegrees(micro: Int): Double {
            // Example: 52500000 gives 52.5.
            return micro.toDouble() / 1E6
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AGeoPoint> = object : Parcelable.Creator<AGeoPoint> {
            override fun createFromParcel(`in`: Parcel): AGeoPoint {
                return AGeoPoint(`in`)
            }

            override fun newArray(size: Int): Array<AGeoPoint?> {
                return arrayOfNulls(size)
            }
        }
    }
}
