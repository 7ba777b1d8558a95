package app.geo

import android.graphics.Matrix

/**
 * Blends the nine values of a start and an end matrix, for animating a view matrix from one state
 * to the other.
 */
class MatrixInterpolator() {

    private val startValues = FloatArray(9)
    private val endValues = FloatArray(9)

    constructor(start: Matrix, end: Matrix) : this() {
        setMatrices(start, end)
    }

    fun setMatrices(start: Matrix, end: Matrix) {
        start.getValues(startValues)
        end.getValues(endValues)
    }

    /**
     * Writes the values at [fraction] (0 = start, 1 = end) into [out], ready for Matrix.setValues.
     */
    fun interpolate(fraction: Float, out: FloatArray) {
        for (i in 0 until 9) {
            out[i] = startValues[i] + (endValues[i] - startValues[i]) * fraction
        }
    }
}
