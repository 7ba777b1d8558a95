package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.MapIcons
import geo.ScreenPoint
import model.GeoPoint
import java.util.Locale

/**
 * The "go to" target: its icon and name, and a line from the current location to it labelled
 * with the distance. With [showLine] false only the target is drawn.
 */
class DistanceRenderer(
    ctx: Context,
    iconType: MapIcons.MapIconType,
    color: Int,
    textSize: Float,
    private val showLine: Boolean
) : Overlay() {

    private val icon = MapIcons(ctx).iconFor(iconType)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = textSize / 6
        this.color = color
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textSize = textSize
        textAlign = Paint.Align.CENTER
    }
    private var target: Location? = null
    private var targetName: String? = null
    private var location: Location? = null
    private val sp = ScreenPoint()

    fun updateTarget(target: Location, name: String) {
        this.target = target
        targetName = name
    }

    fun setLocation(location: Location) {
        this.location = location
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val t = target ?: return
        mapView.projectToScreen(GeoPoint.fromLocation(t), sp)
        val tx = sp.x
        val ty = sp.y
        val loc = location
        if (showLine && loc != null) {
            mapView.projectToScreen(GeoPoint.fromLocation(loc), sp)
            canvas.drawLine(sp.x, sp.y, tx, ty, linePaint)
            val d = loc.distanceTo(t)
            val text = if (d >= 1000) String.format(Locale.getDefault(), "%.1f km", d / 1000)
            else String.format(Locale.getDefault(), "%.0f m", d)
            canvas.drawText(text, (sp.x + tx) / 2, (sp.y + ty) / 2 - textPaint.descent(), textPaint)
        }
        icon.draw(canvas, tx, ty)
        targetName?.let { canvas.drawText(it, tx, ty - icon.height() - textPaint.descent(), textPaint) }
    }
}
