package util

import model.BoundingBox
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.tan

/**
 * Zoom levels of the Web Mercator tile pyramid (256 px tiles).
 */
object ZoomLevelCalculator {

    /**
     * The deepest zoom level at which [bbox] fits into [widthPx] x [heightPx] pixels, 0 at least.
     */
    fun calcZoomLevel(bbox: BoundingBox, widthPx: Int, heightPx: Int): Int {
        // Fractions of the world width/height the box covers at zoom 0.
        val xSpan = (bbox.east - bbox.west) / 360.0
        val ySpan = (mercatorY(bbox.north) - mercatorY(bbox.south)) / (2 * PI)
        val zx = if (xSpan > 0) ln(widthPx / (256.0 * xSpan)) / ln(2.0) else Double.MAX_VALUE
        val zy = if (ySpan > 0) ln(heightPx / (256.0 * ySpan)) / ln(2.0) else Double.MAX_VALUE
        val z = min(zx, zy)
        return if (z == Double.MAX_VALUE) 0 else maxOf(0, floor(z).toInt())
    }

    private fun mercatorY(lat: Double): Double = ln(tan(PI / 4 + Math.toRadians(lat.coerceIn(-85.0511, 85.0511)) / 2))
}
