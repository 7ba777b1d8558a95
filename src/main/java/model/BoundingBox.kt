package model

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A geographic bounding box in decimal degrees, given as north, east, south, west.
 *
 * A new box with no values is empty (north below south), so [extend] can grow it from nothing.
 */
class BoundingBox(
    var north: Double = -90.0,
    var east: Double = -180.0,
    var south: Double = 90.0,
    var west: Double = 180.0
) : Parcelable {

    val latNorth: Double get() = north
    val latSouth: Double get() = south
    val lonWest: Double get() = west
    val lonEast: Double get() = east

    /**
     * The width in degrees of longitude.
     */
    val width: Double get() = east - west

    /**
     * The height in degrees of latitude.
     */
    val height: Double get() = north - south

    /**
     * The larger of [width] and [height], in degrees.
     */
    val span: Double get() = max(width, height)

    fun north() = north
    fun south() = south
    fun east() = east
    fun west() = west
    fun left() = west
    fun right() = east

    fun getLatMin() = south
    fun getLatMax() = north
    fun getLonMin() = west
    fun getLonMax() = east

    fun isEmpty() = north < south || east < west

    fun set(north: Double, east: Double, south: Double, west: Double): BoundingBox {
        this.north = north
        this.east = east
        this.south = south
        this.west = west
        return this
    }

    fun set(other: BoundingBox): BoundingBox = set(other.north, other.east, other.south, other.west)

    fun copyFrom(other: BoundingBox): BoundingBox = set(other)

    /**
     * Makes this box empty again.
     */
    fun reset(): BoundingBox = set(-90.0, -180.0, 90.0, 180.0)

    /**
     * Whether the position lies inside or on the edge of this box.
     */
    fun contains(lat: Double, lon: Double): Boolean =
        lat in south..north && lon in west..east

    fun contains(p: GeoPoint2): Boolean = contains(p.latitude, p.longitude)

    /**
     * Grows this box so it also covers the given position.
     */
    fun extend(lat: Double, lon: Double): BoundingBox {
        north = max(north, lat)
        south = min(south, lat)
        east = max(east, lon)
        west = min(west, lon)
        return this
    }

    /**
     * Grows this box so it also covers the other box (the union). A null or empty box changes
     * nothing.
     */
    fun extend(other: BoundingBox?): BoundingBox {
        if (other == null || other.isEmpty()) return this
        extend(other.north, other.east)
        return extend(other.south, other.west)
    }

    /**
     * Whether the two boxes share at least one point.
     */
    fun overlaps(other: BoundingBox): Boolean =
        !isEmpty() && !other.isEmpty() &&
            other.south <= north && other.north >= south && other.west <= east && other.east >= west

    /**
     * Shrinks this box to its intersection with the other one.
     *
     * @return false, leaving this box empty, when they don't overlap.
     */
    fun intersect(other: BoundingBox): Boolean {
        if (!overlaps(other)) {
            reset()
            return false
        }
        set(min(north, other.north), min(east, other.east), max(south, other.south), max(west, other.west))
        return true
    }

    fun getCenter(): GeoPoint = getCenter(GeoPoint())

    fun getCenter(out: GeoPoint): GeoPoint = out.set((north + south) / 2.0, (east + west) / 2.0)

    fun center(): GeoPoint = getCenter()

    fun centerPoint(): GeoPoint = getCenter()

    /** The north-west corner, where the box starts. */
    fun getOrigin(): GeoPoint = getTopLeft(GeoPoint())

    fun getTopLeft(out: GeoPoint): GeoPoint = out.set(north, west)
    fun getTopRight(out: GeoPoint): GeoPoint = out.set(north, east)
    fun getBottomRight(out: GeoPoint): GeoPoint = out.set(south, east)
    fun getBottomLeft(out: GeoPoint): GeoPoint = out.set(south, west)

    /**
     * The east-west extent in metres, measured along the center latitude.
     */
    fun widthMeters(): Double {
        val lat = (north + south) / 2.0
        return distance(lat, west, lat, east)
    }

    /**
     * The north-south extent in metres.
     */
    fun heightMeters(): Double = distance(north, west, south, west)

    /**
     * "north,east,south,west", read back by [fromString].
     */
    fun serialize(): String = "$north,$east,$south,$west"

    override fun toString(): String = "N: $north, E: $east, S: $south, W: $west"

    override fun equals(other: Any?): Boolean =
        other is BoundingBox && north == other.north && east == other.east && south == other.south && west == other.west

    override fun hashCode(): Int = ((north.hashCode() * 31 + east.hashCode()) * 31 + south.hashCode()) * 31 + west.hashCode()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(east)
        dest.writeDouble(south)
        dest.writeDouble(west)
    }

    companion object {

        private const val EARTH_RADIUS = 6371008.8

        /**
         * Great-circle distance in metres (haversine).
         */
        private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * EARTH_RADIUS * asin(sqrt(min(1.0, a)))
        }

        /**
         * An empty box, see [extend].
         */
        @JvmStatic
        fun empty() = BoundingBox()

        /**
         * The whole world as the Web Mercator maps show it.
         */
        @JvmStatic
        fun createDefault() = BoundingBox(85.05112878, 180.0, -85.05112878, -180.0)

        /**
         * The smallest box holding all the points (empty for no points).
         */
        @JvmStatic
        fun fromPoints(points: List<GeoPoint2>): BoundingBox {
            val bb = BoundingBox()
            for (p in points) bb.extend(p.latitude, p.longitude)
            return bb
        }

        /**
         * The smallest box holding all the waypoints.
         */
        @JvmStatic
        fun fromWaypoints(waypoints: List<Waypoint>): BoundingBox = fromPoints(waypoints)

        /**
         * Reads what [serialize] wrote; null if the text is not four numbers.
         */
        @JvmStatic
        fun fromString(s: String): BoundingBox? {
            val v = s.split(',').map { it.trim().toDoubleOrNull() ?: return null }
            if (v.size != 4) return null
            return BoundingBox(v[0], v[1], v[2], v[3])
        }

        @JvmField
        val CREATOR: Parcelable.Creator<BoundingBox> = object : Parcelable.Creator<BoundingBox> {
            override fun createFromParcel(p: Parcel) =
                BoundingBox(p.readDouble(), p.readDouble(), p.readDouble(), p.readDouble())

            override fun newArray(size: Int): Array<BoundingBox?> = arrayOfNulls(size)
        }
    }
}
