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

        /**
         * The GetCapabilities address of the WMS service at [url] for [version]; parameters the
         * url already holds are kept.
         */
        @JvmStatic
        fun build(url: String, version: String): String {
            val sb = StringBuilder(url)
            if (!HttpClient.hasQueryParam(url, "SERVICE=")) {
                HttpClient.appendQuerySeparator(sb)
                sb.append("SERVICE=WMS")
            }
            if (!HttpClient.hasQueryParam(url, "REQUEST=")) {
                HttpClient.appendQuerySeparator(sb)
                sb.append("REQUEST=GetCapabilities")
            }
            if (!HttpClient.hasQueryParam(url, "VERSION=")) {
                HttpClient.appendQuerySeparator(sb)
                sb.append("VERSION=").append(version)
            }
            return sb.toString()
        }
    }
}
