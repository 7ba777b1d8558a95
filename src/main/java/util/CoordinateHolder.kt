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
    }
}
