package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import geo.ScreenPoint
import model.GeoPoint

/**
 * A single picked point drawn as a waypoint-sized dot; [scale] follows the waypoint size setting.
 */
class PointOverlay(ctx: Context) : Overlay() {

    private val baseSize = ctx.resources.getDimension(R.dimen.marker_overlay_symbol_size)

    var scale = 1f

    var point: GeoPoint? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#ffcc3333") }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = baseSize / 8
        color = Color.WHITE
    }
    private val sp = ScreenPoint()

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val p = point ?: return
        mapView.projectToScreen(p, sp)
        val r = baseSize * scale / 2
        canvas.drawCircle(sp.x, sp.y, r, fill)
        canvas.drawCircle(sp.x, sp.y, r, outline)
    }
}
