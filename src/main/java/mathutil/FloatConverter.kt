package mathutil

import kotlin.math.ln

/**
 * Converts map scale factors into zoom levels.
 */
object FloatConverter {

    /** The zoom levels a scale factor stands for: 2 gives 1, 0.5 gives -1. */
    fun convert(scale: Float): Double = ln(scale.toDouble()) / ln(2.0)
}
