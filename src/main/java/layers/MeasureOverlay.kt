package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.geo.GeoMath
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import geo.ScreenPoint
import model.GeoPoint
import model.GeoPoint2
import java.util.Locale

/**
 * A measured path: the tapped points joined by a line, with the length so far at the last point.
 */
class MeasureOverlay(ctx: Context) : Overlay() {

    val points = ArrayList<GeoPoint2>()

    private val density = ctx.resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        color = Color.parseColor("#ffcc3333")
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#ffcc3333") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = ctx.resources.getDimension(R.dimen.scaleoverlay_text_size)
    }
    private val path = Path()
    private val sp = ScreenPoint()

    fun addPoint(p: GeoPoint) {
        points.add(GeoPoint(p))
    }

    /** The length of the measured path in metres. */
    fun length(): Double = GeoMath.pathLength(points)

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (points.isEmpty()) return
        path.reset()
        points.forEachIndexed { i, p ->
            mapView.projectToScreen(p, sp)
            if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
            canvas.drawCircle(sp.x, sp.y, 4 * density, dotPaint)
        }
        canvas.drawPath(path, linePaint)
        val m = length()
        val text = if (m >= 1000) String.format(Locale.getDefault(), "%.2f km", m / 1000)
        else String.format(Locale.getDefault(), "%.0f m", m)
        canvas.drawText(text, sp.x + 8 * density, sp.y - 8 * density, textPaint)
    }
}
