package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView

/**
 * A compass needle in the top right corner of the map that points north as the map turns.
 */
class CompassValueView(ctx: Context) : Overlay() {

    private val size = 24 * ctx.resources.displayMetrics.density
    private val northPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val southPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val needle = Path()

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val v = mapView as View
        val cx = v.width - size * 1.5f
        val cy = size * 1.5f
        canvas.save()
        canvas.rotate(-mapView.mapRotation, cx, cy)
        needle.reset()
        needle.moveTo(cx, cy - size)
        needle.lineTo(cx + size / 4, cy)
        needle.lineTo(cx - size / 4, cy)
        needle.close()
        canvas.drawPath(needle, northPaint)
        needle.reset()
        needle.moveTo(cx, cy + size)
        needle.lineTo(cx + size / 4, cy)
        needle.lineTo(cx - size / 4, cy)
        needle.close()
        canvas.drawPath(needle, southPaint)
        canvas.restore()
    }
}
