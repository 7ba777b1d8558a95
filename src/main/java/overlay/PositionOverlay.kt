package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import geo.ScreenPoint
import model.GeoPoint

/**
 * A position marker on a map (e.g. the point walking along a route): a dot at [position] with an
 * optional label beside it. Drawn only while active; moved and labelled through its
 * [MapOverlayController].
 */
class PositionOverlay(ctx: Context, location: GeoPoint) : Overlay() {

    private val position = GeoPoint(location)
    private var label: String? = null
    private var active = true
    private var autoCenter = false

    private val density = ctx.resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 14 * density
    }
    private val textBgPaint = Paint().apply { color = Color.argb(200, 255, 255, 255) }
    private val sp = ScreenPoint()

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (!active) return
        mapView.projectToScreen(position, sp)
        val r = 7 * density
        canvas.drawCircle(sp.x, sp.y, r, dotPaint)
        canvas.drawCircle(sp.x, sp.y, r, ringPaint)
        val text = label ?: return
        // One text line per label line, to the right of the dot.
        var y = sp.y - r
        val x = sp.x + 2 * r
        for (line in text.split('\n')) {
            y += textPaint.textSize
            canvas.drawRect(x - 2 * density, y - textPaint.textSize, x + textPaint.measureText(line) + 2 * density, y + 4 * density, textBgPaint)
            canvas.drawText(line, x, y, textPaint)
        }
    }

    /** The marker's controls, for the map view it is drawn on. */
    inner class MapOverlayController(private val mapView: AtlasMapView) {

        /** The marker's point; set it to move the marker. */
        fun getPosition(): GeoPoint = position

        fun setLabel(text: String?) {
            label = text
        }

        /** Whether the map is to follow the marker. */
        fun isAutoCenter(): Boolean = autoCenter

        fun setAutoCenter(b: Boolean) {
            autoCenter = b
        }

        /** Whether the marker lies in the part of the map shown. */
        fun isOnScreen(): Boolean = mapView.getVisibleBoundingBox().contains(position)

        /** An inactive marker is not drawn. */
        fun setActive(b: Boolean) {
            active = b
        }
    }
}
