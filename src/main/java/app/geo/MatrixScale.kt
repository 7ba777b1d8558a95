/*
 * Reads scale from an Android Matrix into one reused buffer. getScale takes the length of the
 * scaleX and skewY pair, so a pure rotation leaves it unchanged.
 */
package app.geo

import android.graphics.Matrix
import kotlin.math.sqrt

class MatrixScale
{
  private val matrixValues = FloatArray(9)

  fun getScale(m: Matrix): Float {
    m.getValues(matrixValues)
    val scaleX = matrixValues[Matrix.MSCALE_X].toDouble()
    val skewY = matrixValues[Matrix.MSKEW_Y].toDouble()
    return sqrt(scaleX * scaleX + skewY * skewY).toFloat()
  }

  fun getScaleX(m: Matrix): Float {
    m.getValues(matrixValues)
    return matrixValues[Matrix.MSCALE_X]
  }

  companion object
}
