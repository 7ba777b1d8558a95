/*
 * Hosts a tile map that, once its tile layer reports ready, can play a zoom animation around a
 * start position or start waypoint, and can show bounding boxes, routes and route segments.
 * onCreate reads the arguments and registers with WaypointRepository, and onDestroy unregisters
 * it. onCreateView builds the tile layer centered on the start point and adds the route,
 * route-debug and waypoint overlays. Work that needs a ready map goes through whenMapReady: it
 * runs at once after onMapReady, and otherwise it is kept in pendingMapAction for onMapReady to
 * run. Only the last action queued before the map is ready is kept.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import android.text.TextUtils
import model.BoundingBox
import model.GeoPoint
import model.Waypoint
import layers.BboxOverlay
import app.overlay.WaypointLabelOverlay
import projection.Projection
import app.geo.Logger
import util.ZoomLevelCalculator
import waypoints.LayerRepository
import waypoints.WaypointRepository

/**
 * Map view that can be animated. It uses the [MapDownloadHelper] to initialize.
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, ExportListener {

    private lateinit var favButton: FloatingActionButton
    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView

    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    lateinit var mapView: ScreenTileMapView2

    private lateinit var wpMan: WaypointRepository
    /**
     * Start point used for centering, and its presence turns on the zoom animation in onMapReady;
     * a non-null startWp replaces it with the waypoint's point.
     */
    private var startPos: GeoPoint? = null
    private var startWp: Waypoint? = null

    /**
     * Created by the first BBoxMapAction that runs and reused afterwards, so its mode and color
     * stay as set on that first call.
     */
    private var tileOverlay: BboxOverlay? = null

    /**
     * Holds one action, so a second whenMapReady call before the map is ready replaces the first.
     */
    private var pendingMapAction: TileMapPreviewFragment.MapReadyCallback? = null
    /**
     * Becomes true only in onMapReady.
     */
    private var mapReady = false

    /**
     * Fired by clicks on the fragment's root view, not by the floating button.
     */
    private var favClickListener: View.OnClickListener? = null
    /**
     * Kept so the label can be applied after the views exist and the map is ready.
     */
    private var mapLabel: CharSequence? = null
    /**
     * The start and end zoom of the opening animation; onMapReady clamps their integer parts into
     * the layer's zoom range.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0
    @Suppress("unused")
    private val unused = HashMap<Any,Any>()
    @Suppress("unused")
    private var uid = 1L
    /**
     * -1 means no layer was given, and onCreateView then falls back to the "map.layer.id"
     * preference.
     */
    private var layerId = -1L
    private var wpMapIconId = -1
    private val used = ArrayList<GeoPoint>()

    private lateinit var waypointOverlay: WaypointLabelOverlay
    private lateinit var routeOverlay: RouteOverlay
    lateinit var routeDebugOverlay: RouteDebugOverlay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each value is read only when its key is present, so missing keys keep the field
        // defaults.
        arguments?.let {

            if (it.containsKey("layerId")) {
                layerId = it.getLong("layerId")
            }
            if (it.containsKey("zoomStart")) {
                zoomStart = it.getDouble("zoomStart")
            }
            if (it.containsKey("zoomEnd")) {
                zoomEnd = it.getDouble("zoomEnd")
            }
            if (it.containsKey("wpMapIconId")) {
                wpMapIconId = it.getInt("wpMapIconId")
            }
            if (it.containsKey("startPos")) {
                startPos = it.getParcelable("startPos")
            }
            // A start waypoint overrides any "startPos" argument; a null parcel leaves startPos as
            // it was.
            if (it.containsKey("startWp")) {
                val tmp: Waypoint? = it.getParcelable("startWp")
                if (tmp != null) {
                    startWp = tmp
                    startPos = startWp!!.getGeoPoint()
                }
            }
        }

        // Registers this fragment as a listener for the fragment's lifetime; onDestroy removes it.
        wpMan = WaypointRepository.getInstance(requireContext())
        wpMan.addListener(this)
    }

    private fun whenMapReady(action: TileMapPreviewFragment.MapReadyCallback) {
        if (mapReady) {
            action.onMapReady(mapView)
        } else {
            pendingMapAction = action
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.animated_mapview_layout, container, false)

        mapView = view.findViewById(R.id.mapView)
        favButton = view.findViewById(R.id.fab)
        mapLabelViewGroup = view.findViewById(R.id.labels_container)
        mapLabelTextView = view.findViewById(R.id.map_label_text_bt)

        // Applies a label set before the view existed; an empty label leaves the container at its
        // layout default.
        mapLabel?.let {
            if (!TextUtils.isEmpty(it)) {
                updateMapLabel(it)
            }
        }

        val ctx = requireContext()
        if (layerId == -1L) {
            layerId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1L)
        }
        val cacheDir = AppHelper.getCacheRootDir(ctx)

        val layerRepo = LayerRepository.getInstance(ctx)
        // The !! below throws if no layer exists for the resolved id, so a valid layer id is a
        // precondition.
        val layer = layerRepo.getTiledMapLayer(ctx, layerId)

        // Precedence is start waypoint, then startPos, then 0,0.
        val center = startWp?.getGeoPoint() ?: startPos ?: GeoPoint(0.0, 0.0)
        mapView.initTileLayer(ctx, cacheDir, layer!!, this, center.latitude, center.longitude, 0)

        routeOverlay = PreferenceManager.getDefaultSharedPreferences(ctx).let { RouteOverlay(ctx, PrefDefaults.getInstance(ctx).getIntPref(it, "pref_route_style_color"), PrefDefaults.getRouteLineWidth(ctx, it)) }
        mapView.addViewOverlay(routeOverlay)

        routeDebugOverlay = RouteDebugOverlay(ctx)
        mapView.addViewOverlay(routeDebugOverlay)

        val res = ctx.resources
        waypointOverlay = WaypointLabelOverlay(ctx, res.getDimension(R.dimen.wp_label_default_font_size))
        mapView.addViewOverlay(waypointOverlay)

        arguments?.let {
            // Keys that are absent leave the button and corner radius at their layout defaults.
            if (it.containsKey("fav_bt_show")) {
                val show = it.getBoolean("fav_bt_show")
                favButton.visibility = if (!show) View.GONE else View.VISIBLE
            }
            if (it.containsKey("fav_bt_res_id")) {
                favButton.setImageResource(it.getInt("fav_bt_res_id"))
            }
            if (it.containsKey("rcradius")) {
                mapView.setRoundedCornersRadius(it.getFloat("rcradius", 0f))
            }
        }

        favButton.setOnClickListener { onFavButtonClick(it) }
        view.setOnClickListener { onRootClick(it) }

        return view
    }

    /**
     * Clicks reach the host activity only if it implements FavButtonListener; otherwise they are
     * ignored.
     */
    private fun onFavButtonClick(view: View) {
        val activity = this.activity
        if (activity is FavButtonListener) {
            activity.onFavButtonClicked()
        }
    }

    private fun onRootClick(view: View) {
        favClickListener?.onClick(view)
    }

    fun setOnMapClickListener(listener: View.OnClickListener?) {
        favClickListener = listener
    }

    /**
     * Before the map is ready the label is only stored, and onMapReady applies it later.
     */
    fun setMapLabelText(label: CharSequence?) {
        mapLabel = label
        if (mapReady) {
            updateMapLabel(label)
        }
    }

    /**
     * A null or empty label hides the whole label container.
     */
    private fun updateMapLabel(label: CharSequence?) {
        if (label == null || TextUtils.isEmpty(label)) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelTextView.text = label
            mapLabelViewGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Wraps the request in a BBoxMapAction so that it runs only on a ready map.
     */
    private fun showBBoxInternal(bbox: BoundingBox, forceTileOverlay: Boolean, color: Int, adjustZoom: Boolean, center: Boolean) {
        val action = BBoxMapAction(adjustZoom, bbox, center, this, forceTileOverlay, color)
        this.whenMapReady(action)
    }

    /**
     * Masks the box with translucent black and leaves the zoom and center unchanged.
     */
    fun showBBoxMasked(bbox: BoundingBox) {
        showBBoxInternal(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    /**
     * Does nothing if the route overlay has no bounding box for the track. The target zoom is one
     * above calcZoomLevel's result, but at least 12: a result of 9 gives 12 and a result of 14
     * gives 15. The map zooms in by one level and pans from the box origin to its center, both
     * over 1500 ms.
     */
    fun zoomToRoute(trackId: Long) {
        val bbox = routeOverlay.getBoundingBox(longArrayOf(trackId))
        bbox?.let {

            val animSet = AnimationSet()

            val zoom = Math.max(12, ZoomLevelCalculator.calcZoomLevel(it, 320, 320) + 1)
            val dZoom = zoom.toDouble()
            animSet.animations.add(ZoomAnimator(1500, dZoom - 1, dZoom))

            val center = it.getOrigin()
            val startPt = it.getCenter()
            animSet.animations.add(PanAnimation(1500, center, startPt))

            mapView.startAnimation(animSet)
        }
    }

    /**
     * Ignored when there is no tile layer or when zoomLevel is outside its min..max range.
     */
    fun zoomToLevel(zoomLevel: Int, scale: Float, smooth: Boolean = false) {
        mapView.tiledMapLayer?.let {
            if (zoomLevel >= it.getMinZoomLevel() && zoomLevel <= it.getMaxZoomLevel()) {
                mapView.setBaseScale(scale)
                mapView.setZoomLevel(zoomLevel)
            }
        }
    }

    /**
     * Zoom is calcZoomLevel's result, but at least 11. For example, a result of 8 gives 11, and if
     * the map is already at 11, only the pan from the current center to the segment center is
     * animated. The segment is also handed to the debug overlay.
     */
    fun zoomToSegment(pts: ArrayList<GeoPoint>) {
        val bbox = BoundingBox.fromPoints(pts)
        val startPt = bbox.getCenter()

        val animSet = AnimationSet()

        val zoom = Math.max(11, ZoomLevelCalculator.calcZoomLevel(bbox, 320, 320))
        if (zoom != mapView.zoomLevel) {
            animSet.animations.add(ZoomAnimator(1500, mapView.zoomLevel.toDouble(), zoom.toDouble()))
        }

        val startCenter = GeoPoint()
        mapView.getMapCenter(startCenter)
        animSet.animations.add(PanAnimation(1500, startCenter, startPt))
        mapView.startAnimation(animSet)

        routeDebugOverlay.setSegment(pts)
    }

    override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    /**
     * Only waypoint exports are handled, and only the first id is used; an empty array or an
     * unknown waypoint changes nothing.
     */
    override fun onExportStarted(type: ExportListener.ExportType, ids: LongArray) {
        if (type == ExportListener.ExportType.WAYPOINT) {
            if (ids.isNotEmpty()) {
                wpMan.getWaypoint(ids.first())?.let { wp ->
                    waypointOverlay.updateWaypoint(wp)
                }
            }
        }
    }

    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {}
    override fun onZoomChanged(zoomLevel: Int) {}
    override fun onProjectionChanged(newProjection: Projection) {}
    override fun onTouchDown(event: MotionEvent) {}
    override fun onScale(scaleFactor: Float) {}
    override fun onZoom(zoomLevel: Float) {}

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    /**
     * Runs the queued action and applies the stored label before mapReady is set.
     */
    override fun onMapReady() {
        pendingMapAction?.onMapReady(mapView)
        mapLabel?.let { updateMapLabel(it) }

        // The start waypoint and the zoom animation need a start position; without one, the map
        // only becomes ready.
        if (startPos != null) {

            startWp?.let {
                waypointOverlay.addWaypoint(it)
                used.add(it.getGeoPoint())
            }

            val animSet = AnimationSet()
            mapView.tiledMapLayer?.let {
                val minZoom = it.getMinZoomLevel()
                val maxZoom = it.getMaxZoomLevel()
                // Only the integer part is clamped, and the fraction is kept. With a max zoom of
                // 18, 20.5 gives 18 + 0.5 = 18.5; with a min zoom of 3, 2.3 gives 3.3.
                if (zoomStart < minZoom || zoomStart > maxZoom) {
                    val iZoom = kotlin.math.floor(zoomStart).toInt()
                    val frac = zoomStart - iZoom
                    zoomStart = Math.max(minZoom, Math.min(maxZoom, iZoom)) + frac
                    Logger.i("zoomStart: $zoomStart")
                }
                if (zoomEnd < minZoom || zoomEnd > maxZoom) {
                    val iZoom = kotlin.math.floor(zoomEnd).toInt()
                    val frac = zoomEnd - iZoom
                    zoomEnd = Math.max(minZoom, Math.min(maxZoom, iZoom)) + frac
                    Logger.i("zoomEnd: $zoomEnd")
                }
            }

            val anim = ZoomAnimator(1500, zoomStart, zoomEnd)
            animSet.animations.add(anim)

            mapView.startAnimation(animSet)
        }
        // Set after any start animation starts, so whenMapReady calls made from here on run
        // immediately.
        mapReady = true
    }

    /**
     * Paired with the addListener call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    /**
     * Releases the map view together with its view; a new one is set up in the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapView.release()
    }

    companion object

    /**
     * Implemented by a host activity that wants floating-button clicks.
     */
    interface FavButtonListener {
        fun onFavButtonClicked()
    }

    /**
     * Show the bbox when the map is ready.
     */
    class BBoxMapAction(
        private val adjustZoom: Boolean,
        private val bbox: BoundingBox,
        private val center: Boolean,
        private val fragment: AnimatedMapViewFragment,
        private val forceTileOverlay: Boolean,
        private val color: Int
    ) : TileMapPreviewFragment.MapReadyCallback {
        /**
         * With adjustZoom, the zoom goes one level below the fitting level, so a fitting level of
         * 13 gives 12. The overlay needs the fragment to be attached to an activity. The mask mode
         * and color are applied only when the overlay is first created; later calls only move its
         * box. refresh redraws the map with the change.
         */
        override fun onMapReady(mapView: AtlasMapView) {
            if (adjustZoom) {
                val zoom = mapView.getFittingZoomLevel(bbox) - 1
                mapView.setZoomLevel(zoom)
            }
            if (center) {
                mapView.setMapCenter(bbox.getCenter())
            }
            var overlay = fragment.tileOverlay
            if (overlay == null) {
                overlay = BboxOverlay(fragment.activity!!, bbox)
                if (forceTileOverlay) {
                    overlay.setMode(BboxOverlay.Mode.MASK)
                    overlay.setColor(color)
                }
                mapView.addViewOverlay(overlay)
                fragment.tileOverlay = overlay
            } else {
                overlay.setBoundingBox(bbox)
            }
            mapView.refresh()
        }
    }

}
