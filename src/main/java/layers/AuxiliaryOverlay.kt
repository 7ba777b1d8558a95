package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import geo.ScreenPoint
import model.GeoPoint2

/**
 * Dashed helper lines between pairs of map positions (e.g. from a point to the map centre).
 */
class AuxiliaryOverlay(ctx: Context) : Overlay() {

    val lines = ArrayList<Pair<GeoPoint2, GeoPoint2>>()

    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.DKGRAY
        pathEffect = DashPathEffect(floatArrayOf(6 * density, 4 * density), 0f)
    }
    private val a = ScreenPoint()
    private val b = ScreenPoint()

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        for ((from, to) in lines) {
            mapView.projectToScreen(from, a)
            mapView.projectToScreen(to, b)
            canvas.drawLine(a.x, a.y, b.x, b.y, paint)
        }
    }
}
