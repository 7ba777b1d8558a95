package app.geo

import model.GeoPoint
import model.GeoPoint2

/**
 * Encodes/decodes polyline
 */
class PolylineEncoder {

    /**
     * Encodes a [List] of [GeoPoint2] to a polyline string representation
     */
    fun encode(poly: List<GeoPoint2>): String {
        // An empty list gives an empty string. Elevation is never encoded here.
        return if (poly.isEmpty()) "" else encodeWithLevels(poly, false)
    }

    private fun appendVarint(sb: StringBuilder, v: Int) {
        // The sign moves into the low bit, then values are written in 5-bit groups. 0x20 marks
        // "more follows" and +63 keeps characters printable. Example: -1 gives "@", and 17 gives
        // "a@".
        var xv = v shl 1
        if (xv < 0) {
            xv = xv.inv()
        }

        while (xv >= 0x20) {
            sb.append(((0x20 or (xv and 0x1f)) + 63).toChar())
            xv = xv shr 5
        }
        sb.append((xv + 63).toChar())
    }

    /**
     * Encodes a given [List] of [GeoPoint2]s to a polyline string representation
     * <br></br>
     * @param poly the points to encode
     * @param elevationEnabled if `true` the altitude of points that have one gets encoded as well.
     */
    fun encodeWithLevels(
        poly: List<GeoPoint2>,
        elevationEnabled: Boolean
    ): String {
        var lat = 0
        var lon = 0
        var alt = 0

        val result = StringBuilder()

        for (point in poly) {
            // Floors to 1e-5 degree units, for example 52.123456 becomes 5212345. Each point
            // stores only the difference to the previous one, starting from 0.
            val plat = Math.floor(point.latitude * 1e5).toInt()
            val plon = Math.floor(point.longitude * 1e5).toInt()

            appendVarint(result, plat - lat)
            lat = plat
            appendVarint(result, plon - lon)
            lon = plon

            // Points without altitude repeat the last written value, so decode
            // with elevationEnabled finds a value after every point.
            if (elevationEnabled) {
                val e = if (point.hasAltitude()) Math.floor(point.altitude.toDouble() * 100).toInt() else alt
                appendVarint(result, e - alt)
                alt = e
            }
        }

        return result.toString()
    }

    /**
     * Decodes an encoded polyline string.
     * <br></br>
     * @param encoded a 'Polyline Algorithm' encoded geopoint representation
     * @param elevationEnabled `true` if the points are encoded with elevation information
     * @return the [List] of [GeoPoint]s
     */
    fun decode(encoded: String, elevationEnabled: Boolean = false): ArrayList<GeoPoint> {
        val poly = ArrayList<GeoPoint>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        var ele = 0

        while (index < len) {
            var result = 0
            var shift = 0
            var b: Int
            do {
                // A truncated string runs index past the end and throws
                // StringIndexOutOfBoundsException.
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // Undoes the encoder's sign folding and adds the delta to the running value.
            lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1

            result = 0
            shift = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1

            if (elevationEnabled) {
                result = 0
                shift = 0
                do {
                    b = encoded[index++].code - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20)
                ele += if (result and 1 != 0) (result shr 1).inv() else result shr 1

                // Divides by 100, reversing the encoder's scaling.
                poly.add(GeoPoint(lat.toDouble() / 1E5, lng.toDouble() / 1E5, ele.toFloat() / 100))
            } else {
                poly.add(GeoPoint(lat.toDouble() / 1E5, lng.toDouble() / 1E5))
            }
        }

        return poly as ArrayList<GeoPoint>
    }

    companion object {
        private val helper = GeoDistance()
    }
}
