package app.geo

import kotlin.math.atan
import kotlin.math.exp

/**
 * Converts spherical Mercator metres (EPSG:3857) to WGS84 latitude/longitude.
 */
class WmsCapabilitiesUrl {

    /**
     * Writes the latitude of northing y to result[0] and the longitude of easting x to result[1].
     */
    fun toLatLon(y: Double, x: Double, result: DoubleArray) {
        result[0] = Math.toDegrees(2 * atan(exp(y / EARTH_RADIUS)) - Math.PI / 2)
        result[1] = Math.toDegrees(x / EARTH_RADIUS)
    }

    companion object {
        private const val EARTH_RADIUS = 6378137.0
    }
}
