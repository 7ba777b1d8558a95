package util

import kotlin.math.ln

/**
 * Zoom levels from matrix scales: every doubling of the scale is one level.
 */
object ZoomMath {

    /** The zoom levels a [scale] adds to [baseScale]. Example: scale 4, base 1 gives 2. */
    fun zoomOf(scale: Float, baseScale: Int): Double = ln(scale.toDouble() / baseScale) / ln(2.0)
}
