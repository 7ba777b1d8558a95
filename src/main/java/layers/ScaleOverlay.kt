package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.geo.DistanceUnits
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Map scale in the lower left corner: a bar of a round length (1, 2 or 5 times a power of ten
 * of the unit of the distance units setting) measured with the view's metres per pixel, with its
 * length written above it.
 */
open class ScaleOverlay(
    ctx: Context,
    textSize: Float,
    textColor: Int,
    lineWidth: Float,
    shadowColor: Int
) : Overlay() {

    private val density = ctx.resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        strokeWidth = lineWidth
        style = Paint.Style.STROKE
    }

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = shadowColor
        strokeWidth = lineWidth * 3
        style = Paint.Style.STROKE
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        this.textSize = textSize
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val mpp = mapView.metersPerPixel
        if (mpp <= 0.0 || mpp.isNaN() || mpp.isInfinite()) return
        val maxPx = maxLengthPx(canvas)
        val (unit, unitName) = unit(maxPx * mpp)
        val length = roundLength(maxPx * mpp / unit)
        val px = (length * unit / mpp).toFloat()

        val margin = 10 * density
        val x0 = margin
        // the view's own height: the canvas of a drawn window is the whole window
        val y = ((mapView as? View)?.height ?: canvas.height) - margin
        val tick = 6 * density
        for (p in arrayOf(shadowPaint, linePaint)) {
            canvas.drawLine(x0, y, x0 + px, y, p)
            canvas.drawLine(x0, y, x0, y - tick, p)
            canvas.drawLine(x0 + px, y, x0 + px, y - tick, p)
        }
        canvas.drawText(String.format(Locale.getDefault(), "%.0f %s", length, unitName), x0 + 2 * density, y - tick, textPaint)
    }

    /**
     * The longest the bar may be, a quarter of the canvas width.
     */
    protected open fun maxLengthPx(canvas: Canvas): Float = canvas.width / 4f

    companion object {
        /**
         * @return the largest length of 1, 2 or 5 times a power of ten not above [maxMeters].
         */
        fun roundLength(maxMeters: Double): Double {
            val pow = 10.0.pow(floor(log10(maxMeters)))
            val first = maxMeters / pow
            return pow * when {
                first >= 5 -> 5
                first >= 2 -> 2
                else -> 1
            }
        }

        /**
         * @return the metres of the unit a scale of [meters] is written in and its name, in the
         * distance units setting: km, mi or nm from one of them on, below that m or ft
         */
        fun unit(meters: Double): Pair<Double, String> = when (DistanceUnits.unitSystem()) {
            DistanceUnits.IMPERIAL -> if (meters >= 1609.344) 1609.344 to "mi" else 0.3048 to "ft"
            DistanceUnits.NAUTICAL -> if (meters >= 1852) 1852.0 to "nm" else 1.0 to "m"
            else -> if (meters >= 1000) 1000.0 to "km" else 1.0 to "m"
        }
    }
}
