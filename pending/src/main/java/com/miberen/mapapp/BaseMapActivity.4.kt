package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.SMZoomControls
import common.CommonResources
import app.dialogs.AlertDialogFragment
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import java.io.File
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BoundingBox
import model.GeoPoint
import model.GeoPoint2
import model.RouteInfo
import model.Waypoint
import overlays.OverlayPoint
import overlays.RouteOverlay
import overlays.TrackOverlay
import overlays.WaypointOverlay
import app.geo.ContentUriHelper
import app.geo.DialogHelper
import app.geo.ErrorMessages
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.NetworkUtils
import utils.PrefsHelper
import utils.RouteListHelper
import app.geo.UndoHintHelper
import waypoints.LayerRepository
import waypoints.RouteDatabase
import waypoints.StyleRepository
import waypoints.TrackStore
import waypoints.WaypointRepository

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener,
    TrackListFragment.OnTracksSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
    NameInputDialog.NameResultListener, EnterMultiTextDialog.EnterMultiTextListener,
    SingleChoiceDialog.ChoiceListener, ExpandableListDialogFragment.Callback,
    ChoiceResultListener, ExportScheduler, TiledMapLayer.TileLoadCallback {

    companion object {
        // layer info that is shown or applied on the next call of showPendingLayerInfo()
        private var pendingLayerInfo: LayerInfo? = null

        /**
         * Kept in the companion object, so it is shared by all instances of this activity; passing
         * null drops any pending info.
         */
        fun postLayerInfo(layerInfo: LayerInfo?) {
            pendingLayerInfo = layerInfo
        }
    }

    private var connectivityReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var containerLayout: LinearLayout? = null
    private var mapLegendFragment: MapLegendFragment? = null
    private var legendVisible = false
    private var mapInitialized = false
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls
    private lateinit var zoomCtrlsContainer: View
    private var delayedRunnable: Runnable? = null
    private var datafieldPending = false
    private var currentLayerId = 0L
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private lateinit var layerManager: LayerRepository
    private var layerManager2: MapOverlayManager? = null
    var gestureHandler: TileMapInteractions? = null
        private set
    private var mapPositionValid = false
    private var serviceBound = false
    private var fadeButton: FadeButton? = null
    private var followModeCancelable = false
    private var pendingItemId = -1L
    private val items = ArrayList<Any>()
    private var autoCenter = true
    private var firstResume = true
    private val locationSource: TrackingServiceConnection? = TrackingServiceConnection()
    private val connectivityReceiver2 = TrackingListener()
    private val mapHelper by lazy { MapHelper(this) }
    private val waypointRepository by lazy { WaypointRepository[this] }
    private val styleRepository by lazy { StyleRepository[this] }

    /**
     * Resolved again on each access.
     */
    private val printFile: File
        get() = ContentUriHelper.getFile(this, "print.png")


    class CenterZoom(val center: GeoPoint2, val zoom: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    fun hideDatafieldsIfVisible() {
        val fragment = datafieldContainer
        if (fragment != null && fragment.visibility == View.VISIBLE) {
            setDatafieldsVisible(false)
            // Records that the datafields were hidden here so they can be shown again later.
            datafieldPending = true
        }
    }

    protected open fun applyDatafieldVisibility(show: Boolean) {
        if (show) {
            // The container is inflated lazily on first show.
            if (datafieldContainer == null) {
                inflateDatafieldContainer()
            }
            setDatafieldsVisible(true)
        } else {
            setDatafieldsVisible(false)
        }
    }

    protected open fun stopFollowingIfFlagged() {
        // Following is turned off only while auto-centering and only when following was marked
        // cancelable.
        if (followModeCancelable && autoCenter) {
            setFollowing(false)
        }
    }

    override fun onMultiChoiceResult(requestCode: Int, selectedIds: IntArray) {
        when (requestCode) {
            // Request code 4 adds every selected field id to the datafield controller.
            4 -> {
                datafieldContainer?.datafieldController?.let { controller ->
                    for (id in selectedIds) {
                        controller.addField(id)
                    }
                }
            }
        }
    }

    private fun updateTrackingState() {
        applyTrackingServiceFlags()
        // Flags are applied before the delayed check is scheduled.
        scheduleDelayedCheck()
    }

    private fun saveMapState() {
        val prefs = defaultPrefs
        val editor = prefs.edit()
        // Without a valid position the stored center, zoom and scale are left as they were, while
        // the layer id below is always written.
        if (mapPositionValid) {
            val center = mapView.getMapCenter()
            editor.putInt("map.lat", GeoPoint.toE6(center.latitude()))
            editor.putInt("map.lon", GeoPoint.toE6(center.longitude()))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        editor.putLong("map.layer.id", currentLayerId)
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            PrefsHelper.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.getId()))
        } else {
            // Removed when there is no tiled overlay, so no stale overlay id is read back later.
            editor.remove("map.tiledoverlays.ids")
        }
        // Counts saves; a missing value is taken as 1, so the first save stores 2.
        editor.putInt("scount", prefs.getInt("scount", 1) + 1)
        editor.apply()
    }

    private fun addWaypointAtMapCenter() {
        fun saveWaypoint(repo: WaypointRepository, activity: BaseMapActivity, waypoint: Waypoint) {
            repo.save(waypoint)
            val overlay = activity.layerManager2?.getOverlay(2) as WaypointOverlay?
            overlay?.addWaypoint(waypoint)
            activity.mapView.redraw()
            Toast.makeText(
                activity,
                activity.getString(ResourceIds.waypointSaved, waypoint.name()),
                Toast.LENGTH_SHORT
            ).show()
        }

        val b = mapView.getMapCenter()
        val wpRepo = WaypointRepository[this@BaseMapActivity]
        val ts = System.currentTimeMillis()
        val label = wpRepo.createUniqueName(getString(ResourceIds.defaultWaypointName))
        val wp = Waypoint(label, b.latitude(), b.longitude(), ts)
        wp.setIcon(MapIcons.IconType.WAYPOINT_ORANGE.iconId())
        // Offline, the waypoint is saved straight away without an address lookup.
        if (NetworkUtils.isNetworkAvailable(this@BaseMapActivity)) {
            CoroutineScope(Dispatchers.Main).launch {
                loadAddressCoroutine(wp, this@BaseMapActivity, wpRepo)
            }
        } else {
            saveWaypoint(wpRepo, this@BaseMapActivity, wp)
        }
    }

    /**
     * If the intent has a layer id in it, it trumps everything. Else get it from the preferences.
     */
    private fun readLayerId(prefs: SharedPreferences, intent: Intent?): Long {
        var ret = -1L

        // An intent extra wins over the stored value and is removed once read, so a later call
        // with the same intent falls back to the preferences.
        if (intent != null && intent.hasExtra("layerId")) {
            ret = intent.getLongExtra("layerId", 0)
            intent.removeExtra("layerId")
        } else {
            val layerId = prefs.getLong("map.layer.id", -1)
            // A missing stored id reads as -1 and is clamped to 0, so this branch never returns a
            // negative id.
            ret = Math.max(0, layerId)
        }

        return ret
    }

    /**
     * Un-register the listener for location changes and unbind from the service.
     */
    private fun releaseTrackingState() {
        val conn = locationSource
        if (this@BaseMapActivity.serviceBound && conn != null) {
            try {
                getTrackingService()?.unregisterListener(connectivityReceiver2)
                unbindService(conn)
                // Reset only after a successful unbind; on a RemoteException the flag stays true.
                serviceBound = false
            } catch (e: RemoteException) {
                Logger.logError(e)
            }
        }
    }

    private fun registerNetworkListener(cm: ConnectivityManager) {
        // Below API 24 the CONNECTIVITY_ACTION broadcast is used; registerDefaultNetworkCallback
        // exists only from API 24. Either object is kept in a field for unregistering.
        if (Build.VERSION.SDK_INT < 24) {
            connectivityReceiver = ConnectivityReceiver().also {
                registerReceiver(it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        } else {
            NetworkStateCallback().also {
                cm.registerDefaultNetworkCallback(it)
                networkCallback = it
            }
        }
    }

    /**
     * Used with SDK 24 and above.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A redraw follows only when the network comes back; losing it just flags the map
            // offline.
            mapView.setOffline(false).also { mapView.redraw() }
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }

    }

    /**
     * Used with SDK lower 24.
     * Broadcast receiver for connectivity state.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as false, so the map is treated as online.
            val bln = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.setOffline(bln)
        }
    }

    private fun applyTrackingServiceFlags() {
        try {
            // With no service bound the flags count as 0.
            val flags = getTrackingService()?.stateFlags ?: 0
            applyTrackingFlags(flags, 0)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    private fun saveRoute(route: RouteInfo, finishEditing: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressMessage(getString(CommonResources.progressMessage))
            // The database save runs on the IO dispatcher; progress, editing state and the route
            // list are handled back on the main thread after it completes.
            val result = withContext(Dispatchers.IO) {
                RouteDatabase.get(this@BaseMapActivity).save(route)
            }
            dismissProgress()
            if (finishEditing) {
                gestureHandler?.routeController?.finishEditing()
            }
            if (RouteListHelper.isEnabled(this@BaseMapActivity)) {
                startRouteList(result.second)
            }
        }
    }

    private fun restoreTrimMode(intent: Intent) {
        Toast.makeText(this, "TODO: restore action mode", Toast.LENGTH_LONG).show()
        val trimBoundingBoxState = intent.getParcelableExtra<RectF>("trimBBoxState")
        if (gestureHandler != null) {
            gestureHandler?.startTrimMode(trimBoundingBoxState)
        }
    }

    protected open fun showPendingLayerInfo() {
        val info = pendingLayerInfo
        if (info != null) {
            // A dialog is shown only when both title and message are set; it carries the info in
            // returnData for the action 2316 reply, otherwise the info is applied at once.
            if (info.title != null && info.message != null) {
                val dialog = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", info.title)
                args.putString("msg", info.message)
                args.putInt("action", 2316)
                val returnData = Intent()
                returnData.putExtra("layer_info", info)
                args.putParcelable("returnData", returnData)
                dialog.arguments = args
                DialogHelper.showDialog(this, dialog)
            } else {
                applyLayerInfo(info)
            }
            // Cleared after handling, so each posted info is shown or applied at most once.
            pendingLayerInfo = null
        }
    }

    protected open fun centerOnCurrentLocation() {
        val ld: Location? = LocationProvider.lastKnownLocation(this)
        val layer = mapView.tiledMapLayer
        if (ld != null) {
            if (layer is BoundedMapLayer) {
                // Inside the layer bounds the map is not moved here; only a location outside them
                // recenters on the layer.
                if (!layer.getBounds().contains(ld.latitude, ld.longitude)) {
                    centerOnLocation(layer)
                }
            } else {
                mapView.setMapCenter(ld)
                mapView.zoomTo(12)
                mapView.postInvalidate()
            }
        } else if (layer is BoundedMapLayer) {
            val fc = layer as BoundedMapLayer?
            if (fc != null) {
                centerOnLocation(fc)
            }
        } else if (layer != null) {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val w = Math.min(size.x, size.y)
            // Caps the fallback zoom at 2 and lowers it when the screen is narrower than a few
            // tiles; for a 1080 px short side and 256 px tiles, floor(4.2) = 4, so zoom 2, and a
            // side under one tile gives zoom 0.
            val zoom = Math.min(2, floor(w.toDouble() / layer.getTileSize()).toInt())

            mapView.zoomTo(zoom)
            mapView.postInvalidate()
        }

        updateZoomControls(mapView.zoomLevel)
    }

    protected fun setLayerId(layerId: Long) {
        currentLayerId = layerId
    }

    fun positionZoomControls() {
        UndoHintHelper.attach(this, zoomCtrlsContainer)
    }

    fun zoomToLayerExtent(bb: BoundingBox, paddingInPixel: Int = 0) {
        val czoom = computeZoomForBounds(bb, paddingInPixel)

        mapView.setMapCenter(czoom.center).also {
            mapView.zoomTo(czoom.zoom)
            mapView.redraw()
        }
    }

    fun refreshState(): Unit? {
        // Always returns null.
        return null
    }

    private fun zoomToBundleBBox(bundle: Bundle) {
        val bbox = bundle.getParcelable<BoundingBox>("bbox")
        if (bbox != null) {
            // An explicit zoom in the bundle overrides fitting the box to the screen.
            if (bundle.containsKey("zoom")) {
                mapView.setMapCenter(bbox.centerPoint())
                mapView.zoomTo(bundle.getInt("zoom"))
                mapView.redraw()
            } else {
                zoomToLayerExtent(bbox)
            }
        }
    }

    private fun loadTrackOverlayCallback(
        trackId: Long,
        trackZoom: Int,
        showEndMarker: Boolean
    ) {
        loadTrackOverlay(trackId, trackZoom, showEndMarker)
    }

    private fun addRouteIdsCallback(ids: LongArray) {
        addRouteIds(ids)
    }

    private fun handleRouteSelection(selectedIds: LongArray) {
        layerManager2?.clearOverlay(10)
        // Only the first id is used; an empty array throws here.
        gestureHandler?.showRouteEdit(selectedIds[0])
    }

    private fun openSelectedItem(currentWaypointId: Long) {
        val wpc = gestureHandler?.waypointController
        // Without a waypoint controller the id starts navigation instead of selecting a waypoint.
        if (wpc == null) {
            gestureHandler?.startNavigation(currentWaypointId)
        } else {
            wpc.selectWaypoint(currentWaypointId)
        }
    }

    private fun openWaypointsById(selectedWpIds: LongArray) {
        val wpc = gestureHandler?.waypointController
        if (wpc == null) {
            gestureHandler?.startNavigationWithWaypoints(selectedWpIds)
        } else {
            wpc.selectWaypoints(selectedWpIds)
        }
    }

    private fun forwardCenterResult(points: ArrayList<Any>) {
        gestureHandler?.let {
            // The list must hold at least two GeoPoints; the first two become the route points.
            it.setRoutePoints(points[0] as GeoPoint, points[1] as GeoPoint)
        }
    }

    private fun showRouteOnMap(routeId: Long) {
        try {
            val route = RouteDatabase.get(this)
            val style = route.load(this, routeId)
            if (style != null) {
                val overlay = layerManager2?.getOverlay(27) as RouteOverlay?
                overlay?.setStyle(style)
                zoomToLayerExtent(style.bbox())
                mapView.redraw()
            }
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(this, ErrorMessages.messageFor(e), Toast.LENGTH_LONG).show()
        }
    }

    private fun showTrackOnMap(trackId: Long) {
        try {
            val ts = TrackStore[this]
            val ti = ts.find(trackId)
            if (ti != null) {
                val trackLayerId = ti.layerId()
                val currentTileLayer = mapView.tiledMapLayer
                // The tile layer is switched only when none is set or it differs from the track's
                // layer; if creation returns null the current layer stays.
                if (currentTileLayer == null || trackLayerId != currentTileLayer.getId()) {
                    val newLayer = layerManager.createLayer(this, trackLayerId)
                    if (newLayer != null) {
                        setTiledLayer(newLayer)
                    }
                }

                val bb = ti.bbox()
                // A track without a bounding box changes neither the overlay nor the map position.
                if (bb != null) {
                    val trackOverlay = layerManager2?.getOverlay(14) as TrackOverlay?
                    trackOverlay?.let {
                        val op = OverlayPoint(ti.zoom(), ti.extra())
                        it.setZoomRange(op)
                        it.setBBox(bb)
                        it.setText(
                            ti.name() + "\n" + getString(ResourceIds.zoomLevels) + ": " + ti.zoom()
                                    + "  - " + ti.extra()
                        )
                    }

                    val center = bb.centerPoint()
                    mapView.setMapCenter(center).also {
                        mapView.zoomTo(ti.zoom())
                        mapView.redraw()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(this, ErrorMessages.messageFor(e), Toast.LENGTH_LONG).show()
        }
    }

}
