package util

import app.geo.GeoMath
import model.BoundingBox
import model.GeoPoint2
import java.util.Locale

/**
 * Coordinate helpers.
 */
class CoordinateHolder {

    private val geoMath = GeoMath()

    /**
     * Whether the segment from [a] to [b] reaches into [box].
     */
    fun clipLine(a: GeoPoint2, b: GeoPoint2, box: BoundingBox): Boolean = geoMath.lineIntersectsBox(a, b, box)

    companion object {
        /**
         * A coordinate in decimal degrees with a dot and 6 decimals, e.g. for geo URIs.
         */
        fun formatDecimal(value: Double): String = String.format(Locale.US, "%.6f", value)

        /**
         * The length in metres of the line through the points; 0 for none.
         */
        @JvmStatic
        fun getTotalDistance(points: List<model.GeoPoint2>?): Double =
            if (points == null) 0.0 else app.geo.GeoDistance().routeLength(points)
    }
}
