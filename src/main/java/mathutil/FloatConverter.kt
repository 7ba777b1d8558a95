package mathutil

import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Number conversions for pixel math.
 */
object FloatConverter {

    /**
     * Rounds to the nearest int, halves away from zero.
     */
    fun roundToInt(value: Double): Int = value.roundToInt()

    /** [roundToInt] for Java callers. */
    @JvmStatic
    fun toInt(value: Double): Int = value.roundToInt()

    /** The zoom levels a scale factor stands for: 2 gives 1, 0.5 gives -1. */
    fun convert(scale: Float): Double = ln(scale.toDouble()) / ln(2.0)
}
