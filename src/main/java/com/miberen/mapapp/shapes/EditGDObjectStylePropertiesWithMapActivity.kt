/*
 * Looks up the shape's source by id in onCreate and closes at once when there is none. Otherwise
 * it builds a two-pane layout, puts the preview map and the style editor in it and gives the
 * editor's view model the stored style. onStart then opens the map around the shape's points and
 * adds an overlay. The overlay and the view model share one style object, so the map draws
 * whatever that object holds when it next draws.
 */
package com.miberen.mapapp.shapes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.doOnLayout
import androidx.lifecycle.ViewModelProvider
import app.overlay.Overlay
import app.shapes.list.StyleEditFragment
import app.shapes.list.StyleViewModel
import app.style.MarkerStyle
import app.style.ShapeStyle
import app.style.StyleSource
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import geo.ScreenPoint
import model.BoundingBox
import model.GeoPoint
import waypoints.LayerRepository
import waypoints.ShapesManager
import waypoints.StyleRepository

/**
 * Edits the style of the stored shape of the extra "shapeId": the shape drawn on a map above, its
 * style's editor below; each change shows at once.
 */
class EditGDObjectStylePropertiesWithMapActivity : BaseToolbarActivity() {

    lateinit var mapController: TileMapPreviewFragment
    private var source: StyleSource? = null
    private lateinit var style: ShapeStyle
    /**
     * onStart runs again on every return to the screen, so this flag keeps the map setup and the
     * overlay to a single time.
     */
    private var shown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shapeId = intent.getLongExtra("shapeId", -1L)
        source = ShapesManager.getInstance(this).getSource(shapeId)
        // Without a source there is nothing to draw, so the screen finishes before building any
        // views; onStart then returns early too.
        if (source == null) {
            finish()
            return
        }
        style = StyleRepository.instanceHolder.getInstance(this).styleOf(shapeId)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The fragments are placed by these ids, so the two boxes need different ones.
        val mapBox = FrameLayout(this).apply { id = R.id.container }
        val editBox = FrameLayout(this).apply { id = R.id.content_container }
        // Height 0 with weight 1 in both boxes splits the height equally between the map and the
        // editor.
        root.addView(mapBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(editBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        mapController = TileMapPreviewFragment()
        // commitNow attaches both fragments synchronously, so mapController has its view by the
        // time onStart uses it.
        supportFragmentManager.beginTransaction()
            .replace(mapBox.id, mapController)
            .replace(editBox.id, StyleEditFragment())
            .commitNow()
        // Stored in the activity-scoped view model, where a fragment of this activity can reach
        // the same instance.
        ViewModelProvider(this)[StyleViewModel::class.java].styleLiveData.value = style
    }

    /** The map's view exists from here on: the shape goes on the map once. */
    override fun onStart() {
        super.onStart()
        val src = source ?: return
        if (shown) return
        shown = true
        val layer = LayerRepository.getInstance(this).getTiledMapLayer(this, -1L, true, null)!!
        // The bounds cover every point of the source; the map first opens at their centre.
        val bbox = BoundingBox.fromPoints(src.allPoints())
        val center = bbox.getCenter()
        // The layer's lowest zoom is used only until the fitting zoom set after layout.
        mapController.initMap(this, TileMapPreviewFragment.MapOptions(layer, center.latitude, center.longitude, layer.getMinZoomLevel(), true, true, false))
        // The density turns the style's widths and marker sizes from dp into pixels.
        mapController.getMapView().addOverlay(ShapeOverlay(src, style, resources.displayMetrics.density))
        // the fitting zoom level needs the map's size
        mapController.getMapView().doOnLayout { mapController.zoomToBoundingBox(bbox) }
    }

    /** Draws the shape's areas, lines and points in the style's colours, widths and opacities. */
    class ShapeOverlay(private val src: StyleSource, private val style: ShapeStyle, private val density: Float) : Overlay() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val pt = ScreenPoint()

        /**
         * A fresh screen path is built on each draw, so the shape follows panning and zooming; pt
         * is reused for each projected point.
         */
        private fun path(mapView: AtlasMapView, points: List<GeoPoint>, close: Boolean) = Path().apply {
            points.forEachIndexed { i, p ->
                mapView.projectToScreen(p, pt)
                if (i == 0) moveTo(pt.x, pt.y) else lineTo(pt.x, pt.y)
            }
            if (close) close()
        }

        /**
         * Replaces the colour's own alpha with the opacity: 0.5 gives alpha 127.
         */
        private fun color(c: Int, opacity: Float) = Color.argb((opacity * 255).toInt(), Color.red(c), Color.green(c), Color.blue(c))

        override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
            // Areas are filled first, then lines and area outlines are stroked over them, and
            // points are drawn on top.
            for (area in src.features) {
                paint.style = Paint.Style.FILL
                paint.color = color(style.fillColor, style.fillOpacity)
                canvas.drawPath(path(mapView, area, true), paint)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = style.strokeWidth * density
            paint.color = color(style.strokeColor, style.strokeOpacity)
            for (line in src.polylines) canvas.drawPath(path(mapView, line, false), paint)
            for (area in src.features) canvas.drawPath(path(mapView, area, true), paint)
            paint.style = Paint.Style.FILL
            paint.color = style.markerColor
            // The radius grows with the size's position in its enum: ordinal 0 gives 4 dp and
            // ordinal 2 gives 12 dp.
            val r = (style.markerSize.ordinal + 1) * 4f * density
            for (p in src.points) {
                mapView.projectToScreen(p, pt)
                canvas.drawCircle(pt.x, pt.y, r, paint)
            }
        }
    }
}
