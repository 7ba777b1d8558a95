package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import app.model.Track
import app.overlay.Overlay
import com.miberen.mapapp.ui.SMZoomControls
import geo.ScreenPoint
import model.BoundingBox
import model.GeoPoint
import model.GeoPoint2
import model.Waypoint
import java.io.File
import kotlin.math.roundToInt

/**
 * A small map in a details or editor screen: hosts a [ScreenTileMapView2] showing the layer of
 * the [MapOptions] given to [initMap], centred and zoomed as they say. Taps go to the
 * [MapPreviewListener]; the listener hears [MapReadyCallback.onMapReady] once the view can draw.
 */
open class TileMapPreviewFragment : Fragment(), TileMapViewCallback, TiledMapLayer.TileLoadCallback {

    /** Runs with the map view once it is ready. */
    fun interface MapReadyCallback {
        fun onMapReady(mapView: AtlasMapView)
    }

    interface MapPreviewListener : MapReadyCallback {
        override fun onMapReady(mapView: AtlasMapView) {}

        fun onSingleTapConfirmed(e: MotionEvent): Boolean
    }

    /** The layer, centre and zoom level of the preview and what the user may do with it. */
    class MapOptions(
        private val mapLayer: TiledMapLayer,
        val lat: Double,
        val lon: Double,
        val zoom: Int,
        zoomable: Boolean,
        pannable: Boolean,
        showScale: Boolean
    ) {
        var canZoom = zoomable
            private set
        var canPan = pannable
            private set
        var scaleShown = showScale
            private set
        var markerShown = false
            private set
        var drawOn = true
            private set
        var tileDir: File? = null
            private set

        fun getMapLayer(): TiledMapLayer = mapLayer

        fun setZoomable(b: Boolean) { canZoom = b }

        fun setPannable(b: Boolean) { canPan = b }

        fun setShowScale(b: Boolean) { scaleShown = b }

        /** Zoom and pan together. */
        fun setInteractive(b: Boolean) {
            canZoom = b
            canPan = b
        }

        fun setShowMarker(b: Boolean) { markerShown = b }

        fun setDoDraw(b: Boolean) { drawOn = b }

        fun setCacheDir(dir: File?) { tileDir = dir }

        var zoomButtonsShown = false
            private set
        var overlaysShown = true
            private set
        var attributionShown = false
            private set

        /** Zoom in/out buttons over the preview. */
        fun setZoomButtonsVisible(b: Boolean) { zoomButtonsShown = b }

        /** The preview's own overlays (marker, scale bar, attribution); a shown track stays. */
        fun setOverlaysVisible(b: Boolean) { overlaysShown = b }

        /** The layer's attribution text in the lower right corner. */
        fun setShowAttribution(b: Boolean) { attributionShown = b }

        /** The layer the map stands on, null when only the map layer is shown. */
        var baseLayer: TiledMapLayer? = null
            private set

        fun setBaseLayer(layer: TiledMapLayer?) { baseLayer = layer }
    }

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var zoomControls: SMZoomControls
    private var options: MapOptions? = null
    private var listener: MapPreviewListener? = null

    /** Where the marker stands; set by [initMap], [setLocation] and [setWaypoint]. */
    private val markerPos = GeoPoint()

    /** Text over the map's top-left corner ([setInfoText], [setLabelsVisible]). */
    private lateinit var infoView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mapView = ScreenTileMapView2(inflater.context, null)
        zoomControls = SMZoomControls(inflater.context, null).apply { visibility = View.GONE }
        return FrameLayout(inflater.context).apply {
            addView(mapView)
            infoView = TextView(inflater.context).apply {
                setBackgroundColor(Color.argb(160, 255, 255, 255))
                setTextColor(Color.BLACK)
                visibility = View.GONE
            }
            addView(infoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
            addView(zoomControls, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        }
    }

    fun setInfoText(text: CharSequence?) {
        infoView.text = text
        infoView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setLabelsVisible(visible: Boolean) {
        infoView.visibility = if (visible && !infoView.text.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    fun setZoomControlsVisible(visible: Boolean) {
        zoomControls.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getMapView(): ScreenTileMapView2 = mapView

    fun setMapPreviewListener(l: MapPreviewListener?) {
        listener = l
    }

    /** Shows the layer of [opts] at their centre and zoom level. */
    fun initMap(ctx: Context, opts: MapOptions) {
        options = opts
        markerPos.set(opts.lat, opts.lon)
        mapView.initTileLayer(ctx, opts.tileDir ?: ctx.cacheDir, opts.getMapLayer(), this, opts.lat, opts.lon, opts.zoom)
        // a layer still waiting for its tile server asks for it; the answer comes to onLayerUpdated
        if (!opts.getMapLayer().isReady()) opts.getMapLayer().loadAsync(ctx, this)
        mapView.setDoDraw(opts.drawOn)
        if (opts.overlaysShown && (opts.markerShown || opts.scaleShown || opts.attributionShown)) {
            mapView.addOverlay(PreviewOverlay(opts, opts.getMapLayer().attributionText(ctx)))
        }
        if (opts.zoomButtonsShown) {
            zoomControls.visibility = View.VISIBLE
            zoomControls.setZoomLevel(mapView.getZoomLevel())
            zoomControls.setOnZoomClickListener(object : SMZoomControls.ZoomClickListener {
                override fun onZoomInClick() = onZoomClick(mapView.zoomIn(null))
                override fun onZoomOutClick() = onZoomClick(mapView.zoomOut(null))
                override fun onZoomCenterClick() {}
                override fun onZoomCenterLongClick() = false
            })
        }
    }

    private fun onZoomClick(changed: Boolean) {
        if (changed) zoomControls.setZoomLevel(mapView.getZoomLevel())
    }

    /** Draws the track's segments as lines; with [zoomTo] the map shows the whole track once it has its size. */
    fun showTrack(track: Track, zoomTo: Boolean) {
        val segments = track.segments.map { it.points }.filter { it.isNotEmpty() }
        if (segments.isEmpty()) return
        mapView.addOverlay(TrackLineOverlay(segments))
        if (zoomTo) mapView.doOnLayout { zoomToBoundingBox(BoundingBox.fromPoints(segments.flatten())) } else mapView.refresh()
    }

    /** Centres the map (and its marker) on the point. */
    fun setLocation(lat: Double, lon: Double) {
        markerPos.set(lat, lon)
        mapView.setMapCenter(GeoPoint(lat, lon))
        mapView.refresh()
    }

    fun setWaypoint(wp: Waypoint) {
        if (options != null) setLocation(wp.latitude, wp.longitude)
    }

    /** Centres on the box at the deepest zoom level that shows all of it. */
    fun zoomToBoundingBox(bbox: BoundingBox) {
        mapView.setZoomLevel(mapView.getFittingZoomLevel(bbox))
        mapView.setMapCenter(bbox.getCenter())
        mapView.refresh()
    }

    fun refreshMap() = mapView.refresh()

    /** The layer got its tile server (or its fallback): the map shows its tiles. */
    override fun onLayerUpdated(layer: TiledMapLayer, url: String?) {
        if (layer == mapView.getTiledMapLayer()) mapView.post { mapView.reloadMapLayer() }
    }

    override fun onLayerError(layer: TiledMapLayer, errorCode: TiledMapLayer.TileLoadCallback.ErrorCode, message: String?) {
        if (errorCode == TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK) onLayerUpdated(layer, null)
    }

    override fun onReady() {
        listener?.onMapReady(mapView)
    }

    /** Touches the options do not allow (pinch when not zoomable, drag when not pannable) stop here. */
    override fun onInterceptTouch(e: MotionEvent): Boolean {
        val o = options ?: return false
        return if (e.pointerCount > 1) !o.canZoom else e.actionMasked == MotionEvent.ACTION_MOVE && !o.canPan
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = listener?.onSingleTapConfirmed(e) ?: false

    /** Draws the marker at [markerPos], a scale bar and the attribution, as the options ask. */
    private inner class PreviewOverlay(private val opts: MapOptions, private val attribution: String?) : Overlay() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            strokeWidth = 3f
            textSize = 24f
        }
        private val pt = ScreenPoint()

        override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
            if (opts.markerShown) {
                mapView.projectToScreen(markerPos, pt)
                canvas.drawCircle(pt.x, pt.y, 10f, paint)
            }
            if (opts.scaleShown) {
                val barPx = canvas.width / 4f
                val y = canvas.height - 16f
                canvas.drawLine(16f, y, 16f + barPx, y, paint)
                canvas.drawText("${(barPx * mapView.getMetersPerPixel()).roundToInt()} m", 16f, y - 8f, paint)
            }
            if (opts.attributionShown && !attribution.isNullOrEmpty()) {
                canvas.drawText(attribution, canvas.width - paint.measureText(attribution) - 8f, canvas.height - 8f, paint)
            }
        }
    }

    /** The lines of a track shown with [showTrack]. */
    private class TrackLineOverlay(private val segments: List<List<GeoPoint2>>) : Overlay() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLUE
            strokeWidth = 5f
            style = Paint.Style.STROKE
        }
        private val gp = GeoPoint()
        private val pt = ScreenPoint()
        private val path = Path()

        override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
            path.reset()
            for (seg in segments) {
                seg.forEachIndexed { i, p ->
                    mapView.projectToScreen(gp.set(p.latitude, p.longitude), pt)
                    if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
                }
            }
            canvas.drawPath(path, paint)
        }
    }

    /** Puts a position marker at [location] on the map and hands back its controls. */
    fun addMarker(ctx: Context, location: GeoPoint): overlay.PositionOverlay.MapOverlayController {
        val marker = overlay.PositionOverlay(ctx, location)
        mapView.addOverlay(marker)
        return marker.MapOverlayController(mapView)
    }

    /** Draws the points as a line and zooms to [bbox]. */
    fun showPoints(bbox: BoundingBox, points: List<GeoPoint>) {
        mapView.addOverlay(LineOverlay(points))
        zoomToBoundingBox(bbox)
    }

    private class LineOverlay(private val points: List<GeoPoint>) : Overlay() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLUE
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }
        private val path = android.graphics.Path()
        private val pt = ScreenPoint()

        override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
            path.rewind()
            points.forEachIndexed { i, p ->
                mapView.projectToScreen(p, pt)
                if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
            }
            canvas.drawPath(path, paint)
        }
    }
}
