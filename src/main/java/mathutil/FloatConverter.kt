package mathutil

import kotlin.math.roundToInt

/**
 * Number conversions for pixel math.
 */
object FloatConverter {

    /**
     * Rounds to the nearest int, halves away from zero.
     */
    fun roundToInt(value: Double): Int = value.roundToInt()
}
