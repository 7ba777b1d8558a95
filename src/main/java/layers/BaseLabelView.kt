package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import model.GeoPoint
import java.util.Locale

/**
 * The coordinates of the map centre, written on a plate at the bottom of the map.
 */
class BaseLabelView(ctx: Context) : Overlay() {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = ctx.resources.getDimension(R.dimen.scaleoverlay_text_size)
        textAlign = Paint.Align.CENTER
    }
    private val platePaint = Paint().apply { color = Color.parseColor("#ccffffff") }
    private val center = GeoPoint()

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getMapCenter(center)
        val text = String.format(Locale.US, "%.5f, %.5f", center.latitude, center.longitude)
        val v = mapView as View
        val pad = textPaint.textSize / 2
        val w = textPaint.measureText(text) / 2 + pad
        // above the attribution and the overlay switcher, whose row stands at the bottom centre too
        val row = v.rootView.findViewById<View>(R.id.attributionContainer)?.parent as? View
        val base = v.height - (row?.height ?: 0) - pad * 2
        canvas.drawRect(v.width / 2f - w, base + textPaint.ascent() - pad, v.width / 2f + w, base + textPaint.descent() + pad, platePaint)
        canvas.drawText(text, v.width / 2f, base, textPaint)
    }
}
