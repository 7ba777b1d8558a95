package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import app.dialogs.CheckBoxDialogFragment
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GeoPoint2
import model.Waypoint
import app.geo.BitUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkChecker
import app.geo.UndoHintHelper
import waypoints.LayerRepository

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    DialogFragmentListenerHolder.Listener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadListener {

    class CenterZoom(val center: GeoPoint2, val zoom: Int)


    private lateinit var northUpButton: NorthUpButton
    private var drawerFragment: NavigationDrawerFragment? = null
    lateinit var zoomControls: SMZoomControls
    private var contentView: View? = null
    private lateinit var attributionContainer: LinearLayout
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher
    private lateinit var seekbarOverlayOpacity: WideSeekbar
    private var isAttributionShown = false
    private var showOverzoomHint = false

    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var layerManager: LayerRepository? = null
    private var layerManager2: MapOverlayManager? = null
    private var gestureHandler: TileMapInteractions? = null

    private var mapLoaded = false
    private var initialized = false
    private var serviceBound = false

    private var lastPanTime: Long = 0

    private var fadeButton: FadeButton? = null

    private val layerList = ArrayList<Runnable>()

    private var connectivityReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var vibrator: Vibrator? = null

    private var trackUp = true

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Only regaining a network triggers a refresh, so tiles that failed while offline get
         * requested again; losing the network just flags the map offline.
         */
        override fun onAvailable(network: Network) {
            mapView.offline = false
            mapView.refresh()
        }

        override fun onLost(network: Network) {
            mapView.offline = true
        }

        override fun onUnavailable() {
            mapView.offline = true
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing "noConnectivity" extra counts as connected, so any broadcast without it
            // switches the map back online.
            val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
            mapView.offline = noConnectivity
        }
    }

    private fun createWPointsRunnable(list: ArrayList<Waypoint>): Runnable {
        return Runnable {
            applyCenterResult(list)
        }
    }


    /**
     * Load the bounding box of the waypoints with the given IDs and zoom to it.
     */
    private fun loadWaypointsById(ids: LongArray) {
        // Without a layer manager the request is dropped silently.
        val mgr = layerManager2 ?: return

        CoroutineScope(Dispatchers.Main).launch {
            // The bounds are computed on a background dispatcher; everything after this runs back
            // on the main thread.
            val bbox = withContext(Dispatchers.Default) { loadBoundsFor(mgr, ids) }
            // Nothing is zoomed or selected unless NetworkChecker.isAlive returns true for this
            // activity.
            if (NetworkChecker.isAlive(this@BaseMapActivity)) {

                bbox?.let {
                    zoomToBBox(it, -1)
                }

                // Exactly one id selects that waypoint; any other count, including zero, dismisses
                // the bottom sheet instead.
                if (ids.size == 1) {
                    getTrackingService()?.let { ts ->
                        // Select the single waypoint unless the tracking service reports one of these states
                        if (!BitUtils.hasFlag(ts.getStateFlags(), 3168)) {
                            getGestureHandler()?.selectWaypoint(ids.first())
                        }
                    }
                } else {
                    getGestureHandler()?.dismissBottomSheet()
                }
            }
        }
    }


    private fun createWPointIdsRunnable(ls: LongArray): Runnable {
        return Runnable { fetchTrackPoints(ls) }
    }


    private fun showLayerToggle() {
        DialogHelper.showDialogWithTag(this, createInfoDialog(), "layerToggle")
    }

    private fun applyRouteIds(ids: LongArray?, centerMap: Boolean) {
        if (ids == null || ids.isEmpty()) {
            return
        }
        refreshTracks(ids, centerMap)
    }


    /**
     * Only the first tag that matches a fragment is removed; later tags are not checked once one
     * removal is committed.
     */
    private fun removeFragmentsByTag(vararg tag: String): Boolean {
        val fm = supportFragmentManager
        for (s in tag) {
            val zf = fm.findFragmentByTag(s)
            if (zf != null) {
                fm.beginTransaction().setCustomAnimations(AppResourceIds.Anim.enter, AppResourceIds.Anim.exit)
                    .remove(zf).commit()
                return true
            }
        }
        return false
    }

    private fun animateNorthUpButton(nUp: View) {
        // Fading in is skipped when the button is already visible. Posting to the UI thread lets
        // this be called from any thread.
        if (nUp.visibility != View.VISIBLE) {
            runOnUiThread {
                UndoHintHelper.fadeIn(this, nUp)
            }
        }
    }


    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Pan the map by a quarter of its size, or by a sixteenth without
     * animation if the previous pan was within the last 500 ms.
     */
    private fun panMap(d: Direction) {
        // 500 ms window. Example: on a 1080x1920 view a first pan moves 270x480 px with animation;
        // a repeat within 500 ms moves 67.5x120 px without animation.
        val mp = 1000L / 2
        val now = System.currentTimeMillis()
        val bigP = now - lastPanTime > mp

        val div = if (bigP) 4f else 16f
        var x = mapView.width / div
        var y = mapView.height / div

        when (d) {
            // Screen y grows downward, so UP negates y; DOWN and RIGHT keep the positive values.
            Direction.UP -> {
                x = 0f
                y = -y
            }

            Direction.RIGHT -> {
                y = 0f
            }

            Direction.DOWN -> {
                x = 0f
            }

            Direction.LEFT -> {
                x = -x
                y = 0f
            }
        }

        mapView.panBy(x, y, bigP)
        // A non-animated pan does not redraw by itself here, so the view is invalidated
        // explicitly.
        if (!bigP) {
            mapView.invalidate()
        }

        // Updated on every pan, so holding a direction key keeps using the small steps.
        lastPanTime = now
    }

    /**
     * Display the zoom-slider fragment.
     */
    private fun updateZoomSlider(): Boolean {
        // A null gesture handler also ends up returning false, because null == false is false.
        if (gestureHandler?.hasActiveMode() == false) {
            val tag = "zscl"
            val fm = supportFragmentManager

            // The fragment is added at most once per tag, yet true is still returned when it is
            // already showing.
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction()
                    .add(getRootView().id, ZoomUndoFragment(), tag)
                    .commit()
            }
            return true
        }
        return false
    }

    /**
     * Handle some specific [Intent]s
     */
    private fun handleIntent(intent: Intent): Boolean {
        val extras = intent.extras

        // "as_action" is checked before the ACTION_VIEW test, so it works with any intent action.
        // An unknown value falls through to the view handling below.
        if (extras != null && extras.containsKey("as_action")) {
            when (extras.getString("as_action")) {
                "start_locate_me" -> {
                    runWhenReady {
                        startLocateMe(this)
                    }
                    return true
                }
                "start_trackrecord" -> {
                    runWhenReady {
                        startTrackRecord(this)
                    }
                    return true
                }
            }
        }

        if (intent.action != Intent.ACTION_VIEW) {
            return false
        }

        val what = extras?.getString("com.miberen.view.what")
        val sUri = intent.dataString

        // Only geo URIs with a scheme go here. If parsing fails, the "com.miberen.view.what" extra
        // is not consulted and false is returned.
        if (intent.scheme != null && sUri?.startsWith("geo:") == true) {
            val geoPoint = ExportShareHelper.parseGeoUri(sUri)
            if (geoPoint != null) {
                val pExtras = geoPoint.extras
                // Without a "qname" extra the waypoint is named "geo"; a null "qname" value gives
                // an empty name.
                val pName = if (pExtras?.containsKey("qname") == true)
                    pExtras.getString("qname")
                else
                    "geo"

                val wp = Waypoint(-1, pName ?: "", geoPoint, 14)
                val list = arrayListOf(wp)
                runWhenReady(createWPointsRunnable(list))
                return true
            }
        } else {
            Logger.i("parseIntent: what $what")
            when (what) {
                "com.miberen.view.bbox" -> {
                    extras!!
                    if (extras.containsKey("bbox")) {
                        runWhenReady {
                            showBbox(extras, this)
                        }
                    }
                    return true
                }

                "com.miberen.view.vector_fts" -> {
                    val featureId = intent.getLongExtra("shapeId", -1L)
                    runWhenReady {
                        showVectorFts(this, featureId)
                    }
                    return true
                }

                "com.miberen.cached_layer" -> {
                    val blkDlId = intent.getLongExtra("blkDlId", -1L)
                    runWhenReady {
                        showCachedLayer(this, blkDlId)
                    }
                    return true
                }

                "com.miberen.view.wpoints" -> {
                    // Unlike "wpoints_ids", an empty or missing list still counts as handled.
                    val list = AppHelper.getWaypointsFromIntent(intent)
                    if (list?.isNotEmpty() == true) {
                        runWhenReady(createWPointsRunnable(list))
                    }
                    return true
                }

                "com.miberen.view.wpoints_ids" -> {
                    // A missing or empty id array reports the intent as not handled.
                    if (!intent.hasExtra("wps_ids")) {
                        return false
                    }
                    val ids = intent.getLongArrayExtra("wps_ids")
                    if (ids?.isNotEmpty() == true) {
                        runWhenReady(createWPointIdsRunnable(ids))
                        return true
                    } else {
                        return false
                    }
                }

                "com.miberen.view.searchresults" -> {
                    val results = intent.getParcelableArrayListExtra<Waypoint>("searchResults")
                    if (results?.isNotEmpty() == true) {
                        runWhenReady(createSearchRunnable(results))
                    }
                    return true
                }

                "measurement" -> {
                    val mId = extras!!.getLong("measure_info_id", -1L)
                    // -1 marks an absent measurement id; the intent is still consumed.
                    if (mId != -1L) {
                        runWhenReady {
                            showMeasurement(this, mId)
                        }
                    }
                    return true
                }

                "measure_wps" -> {
                    if (intent.hasExtra("wps_ids")) {
                        val wpIds = intent.getLongArrayExtra("wps_ids")
                        if (wpIds != null) {
                            runWhenReady {
                                measureWaypoints(this, wpIds)
                            }
                        }
                    }
                    return true
                }

                "bd_am" -> {
                    runWhenReady {
                        handleBdAmIntent(this, intent)
                    }
                    return true
                }

                "com.miberen.view.track_segment" -> {
                    val trackId = intent.getLongExtra("trackId", -1L)
                    val seg = intent.getIntExtra("track.segment", -1)
                    // Both the track id and the segment are required; without either the intent is
                    // consumed and nothing is shown.
                    if (trackId != -1L && seg != -1) {
                        val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady {
                            showTrackSegment(trackId, seg, centerMap)
                        }
                    }
                    return true
                }

                "com.miberen.view.track", "com.miberen.view.tracks" -> {
                    val trackIds = intent.getLongArrayExtra("trackIds")
                    // An empty or missing id array leaves this branch without returning, so the
                    // method ends with false.
                    if (trackIds?.isNotEmpty() == true) {
                        val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady {
                            applyRouteIds(trackIds, centerMap)
                        }
                        return true
                    }
                }

                "com.miberen.view.route" -> {
                    extras!!

                    val routeIds = extras.getLongArray("routeIds")
                    if (routeIds?.isNotEmpty() == true) {
                        runWhenReady {
                            showRoutes(routeIds)
                        }
                        return true
                    }
                    return false
                }

                "com.miberen.edit.route" -> {
                    extras!!

                    val routeIds = extras.getLongArray("routeIds")
                    if (routeIds?.isNotEmpty() == true) {
                        runWhenReady {
                            editRoutes(routeIds)
                        }
                        return true
                    }
                    return false
                }

                "view_new_msgs" -> {
                    // This runs immediately rather than waiting for the map to load.
                    MapAppSpecificsLoader.getInstance(this).showNewMessages()
                    return true
                }

                "calc_route" -> {
                    val pList = extras!!.getParcelableArrayList<Waypoint>("agPoints")
                    // A route needs at least two points; with fewer the intent is still consumed
                    // but nothing is calculated.
                    if (pList != null && pList.size >= 2) {
                        runWhenReady {
                            calculateRoute(this, pList)
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs the given runnable right away once the map is loaded,
     * otherwise keeps it to be run later.
     */
    private fun runWhenReady(runnable: Runnable) {
        // Runnables queued before the map is loaded are kept in arrival order in layerList.
        if (mapLoaded) {
            runnable.run()
        } else {
            layerList += runnable
        }
    }

    companion object {

        fun setPendingState(state: ActivityState) {
            applyLayerInfo(state)
        }

        private fun onOverlayToggle(activity: BaseMapActivity, v: View) {
            // True when switching from child 0 to child 1, the only case that presets the seekbar
            // from the current overlay opacity.
            var flippedView = activity.viewSwitcherOverlayOpacity.displayedChild == 0
            activity.viewSwitcherOverlayOpacity.displayedChild = if (flippedView) 1 else 0

            if (flippedView) {
                val to = activity.mapView.getTiledOverlay()
                if (to != null) {
                    (activity.seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).setPreset(to.getOpacity())
                }
                // Runs only when child 1 is shown; switching back to child 0 does nothing else
                // here.
                activity.syncMenuItem()
                activity.mapView.refresh()
            }
        }

        private fun resetOverlay(activity: BaseMapActivity, v: View) {
            // Always returns to child 0 before the overlay is refreshed.
            activity.viewSwitcherOverlayOpacity.displayedChild = 0
            activity.refreshOverlay()
            activity.mapView.refresh()
        }

        /**
         * Handle clicks on the "North-Up"-Button.
         */
        private fun onNorthUpClick(activity: BaseMapActivity, v: View) {
            try {
                val ts = activity.getTrackingService()
                // With no tracking service, or none of the flagged states, the click just rotates
                // the map back to north.
                if (ts == null
                    || !BitUtils.hasFlag(ts.getStateFlags(), 5760)
                ) {
                    activity.mapView.setMapRotation(0f, true)
                    activity.mapView.refresh()

                    // Display a hint for the north-up button.
                    UndoHintHelper.showHint(activity, activity.northUpButton)
                } else {
                    // With a tracking service in one of the flagged states
                    // the track-up behaviour is toggled
                    activity.trackUp = !activity.trackUp
                    // trackUp starts true, so the first click in the flagged states switches to
                    // north-up and resets the rotation.
                    activity.northUpButton.setNorthUpMode(!activity.trackUp)
                    if (!activity.trackUp) {
                        activity.mapView.setMapRotation(0f, true)
                        activity.mapView.refresh()
                    }
                }
            } catch (rex: RemoteException) {
                // getStateFlags can throw RemoteException; it is only logged and the map state
                // stays unchanged.
                Logger.logException(rex)
            }
        }

        private fun onZoomSliderClick(activity: BaseMapActivity, view: View) {
            activity.updateZoomSlider()
        }

        private fun onOverzoomTvHintClick(activity: BaseMapActivity, view: View) {
            // While the hint is still due, the dialog is shown and overzoom is left unchanged; the
            // hint has to be turned off before a click exits overzoom.
            if (CheckBoxDialogFragment.shouldShow(activity, "overzoom_tv_hint")) {
                val d = CheckBoxDialogFragment()
                val args = Bundle()
                args.putString("title", activity.getString(StringIds.overzoom_tv_hint_title))
                args.putString("msg", activity.getString(StringIds.overzoom_hint_msg))
                args.putString("pref_key", "overzoom_tv_hint")
                d.arguments = args
                DialogHelper.showDialog(activity, d)
            } else {
                activity.mapView.exitOverzoom()
            }
        }

        private fun onUpButtonClick(activity: BaseMapActivity, v: View) {
            activity.handleBackNavigation()
        }

        private fun onAttributionClick(activity: BaseMapActivity, view: View) {
            val aCont = activity.attributionContainer
            // The drawer opens only while the attribution is visible.
            if (aCont.visibility == View.VISIBLE) {
                activity.drawerLayout.openDrawer(Gravity.RIGHT)
            }
        }

        private fun onOverzoomHintClick(activity: BaseMapActivity, view: View) {
            val d = CheckBoxDialogFragment()
            val args = Bundle()
            args.putString("title", activity.getString(StringIds.overzoom_hint_title))
            args.putString("msg", activity.getString(StringIds.overzoom_hint_msg))
            args.putString("pref_key", "overzoom_hint")
            d.arguments = args
            DialogHelper.showDialog(activity, d)
            // Cleared after the first display, so the hint dialog is shown once per flag being
            // set.
            activity.showOverzoomHint = false
        }

        private fun startLocateMe(activity: BaseMapActivity) {
            TrackingHelper.showGpsStatusDialog(activity, activity.getTrackingService())
        }

        private fun startTrackRecord(activity: BaseMapActivity) {
            TrackingHelper.startRecording(activity, activity.getTrackingService())
        }
    }
}
