package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import app.geocode.Place
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import geo.ScreenPoint
import kotlin.math.hypot

/**
 * The places a search found, each a dot on the map; the place picked from the list is drawn
 * larger and on top.
 */
class SearchResultsOverlay(ctx: Context) : Overlay() {

    private val radius = 6 * ctx.resources.displayMetrics.density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(ctx, R.color.marker)
    }

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = radius / 3
        color = Color.WHITE
    }

    private val results = ArrayList<Place>()
    private var selected: Place? = null
    private val sp = ScreenPoint()

    /** Replaces the shown places; null clears them. */
    fun setSearchResults(places: List<Place>?) {
        results.clear()
        if (places != null) results.addAll(places)
        if (selected !in results) selected = null
    }

    fun removeSearchResult(place: Place) {
        results.remove(place)
        if (selected == place) selected = null
    }

    fun setSelectedPlace(place: Place?) {
        selected = place
    }

    fun getSelectedPlace(): Place? = selected

    /** Screen positions of [results] as last drawn, in the same order. */
    private var drawnXY = FloatArray(0)

    /**
     * A touch on a drawn place selects it.
     *
     * @return true if a place was touched
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchRadius = radius * 3
        val n = minOf(results.size, drawnXY.size / 2)
        for (i in n - 1 downTo 0) {
            if (hypot(event.x - drawnXY[i * 2], event.y - drawnXY[i * 2 + 1]) <= touchRadius) {
                selected = results[i]
                return true
            }
        }
        return false
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (drawnXY.size != results.size * 2) drawnXY = FloatArray(results.size * 2)
        results.forEachIndexed { i, p ->
            mapView.projectToScreen(p, sp)
            drawnXY[i * 2] = sp.x
            drawnXY[i * 2 + 1] = sp.y
        }
        for (p in results) {
            if (p != selected) drawPlace(canvas, mapView, p, radius)
        }
        selected?.let { drawPlace(canvas, mapView, it, radius * 1.6f) }
    }

    private fun drawPlace(canvas: Canvas, mapView: AtlasMapView, place: Place, r: Float) {
        mapView.projectToScreen(place, sp)
        canvas.drawCircle(sp.x, sp.y, r, fillPaint)
        canvas.drawCircle(sp.x, sp.y, r, outlinePaint)
    }
}
