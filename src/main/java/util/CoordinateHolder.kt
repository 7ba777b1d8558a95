package util

import java.util.Locale

/**
 * Coordinate helpers.
 */
class CoordinateHolder {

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
