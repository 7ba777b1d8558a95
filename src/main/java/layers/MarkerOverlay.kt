package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import geo.ScreenPoint
import model.GeoPoint
import java.util.Locale

/**
 * A marker the user puts on the map with a tap: a pin symbol with its title above it and, once a
 * location is known, the distance from there to the marker.
 */
class MarkerOverlay(
    ctx: Context,
    color: Int,
    private val symbolSize: Float,
    textSize: Float,
    private val title: String,
    private val subtitle: String,
    private val description: String
) : Overlay() {

    private val symbolPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = symbolSize / 8
        this.color = Color.WHITE
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textAlign = Paint.Align.CENTER
        this.textSize = textSize
    }

    var textSize: Float
        get() = textPaint.textSize
        set(value) {
            textPaint.textSize = value
        }

    private var position: GeoPoint? = null
    private var location: Location? = null
    private val sp = ScreenPoint()

    fun setPosition(point: GeoPoint) {
        position = GeoPoint(point)
    }

    fun updateLocation(location: Location) {
        this.location = location
    }

    override fun getTitle(ctx: Context): String = title

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val p = position ?: return
        mapView.projectToScreen(p, sp)
        val r = symbolSize / 2
        val cy = sp.y - r
        canvas.drawCircle(sp.x, cy, r, symbolPaint)
        canvas.drawCircle(sp.x, cy, r, outlinePaint)
        var textY = cy - r - textPaint.descent()
        location?.let { loc ->
            val d = FloatArray(1)
            Location.distanceBetween(loc.latitude, loc.longitude, p.latitude, p.longitude, d)
            val text = if (d[0] >= 1000) String.format(Locale.getDefault(), "%.1f km", d[0] / 1000)
            else String.format(Locale.getDefault(), "%.0f m", d[0])
            canvas.drawText(text, sp.x, textY, textPaint)
            textY -= textPaint.fontSpacing
        }
        canvas.drawText(title, sp.x, textY, textPaint)
    }
}
