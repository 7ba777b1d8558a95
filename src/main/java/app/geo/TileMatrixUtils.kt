package app.geo

import app.wmts.Capabilities
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Helpers for WMTS tile matrices.
 */
object TileMatrixUtils {

    /**
     * Scale denominator of zoom level 0 in EPSG:3857 with 256 pixel tiles (the OGC standardized
     * pixel size of 0.28 mm); every zoom level halves it.
     */
    private const val SCALE_ZOOM_0 = 559082264.0287178

    /**
     * The EPSG:3857 zoom level a matrix with [scaleDenominator] stands for; without a scale the
     * matrix width (2^zoom tiles) tells it.
     */
    @JvmStatic
    fun zoomLevelFromScale(scaleDenominator: Double, matrixWidth: Int): Int {
        return if (scaleDenominator > 0) {
            (ln(SCALE_ZOOM_0 / scaleDenominator) / ln(2.0)).roundToInt()
        } else {
            (ln(matrixWidth.coerceAtLeast(1).toDouble()) / ln(2.0)).roundToInt()
        }
    }

    /**
     * Height and width (in tiles) of the largest matrix of [set].
     */
    @JvmStatic
    fun matrixDimensions(set: Capabilities.TileMatrixSet): IntArray {
        val height = set.tileMatrices.maxOfOrNull { it.matrixHeight } ?: 0
        val width = set.tileMatrices.maxOfOrNull { it.matrixWidth } ?: 0
        return intArrayOf(height, width)
    }

    /**
     * The EPSG code at the end of a set or CRS identifier, e.g. "EPSG:3857" or
     * "urn:ogc:def:crs:EPSG::25832"; 0 if it ends in no number.
     */
    @JvmStatic
    fun parseSrid(identifier: String): Int {
        val digits = identifier.trim().takeLastWhile { it.isDigit() }
        return digits.toIntOrNull() ?: 0
    }
}
