package com.miberen.mapapp

import model.BoundingBox
import model.GeoPoint2
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import app.dialogs.AlertDialogFragment
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.UndoHintHelper
import app.overlay.Overlay
import overlay.RouteOverlay
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.google.android.material.snackbar.Snackbar
import waypoints.LayerRepository
import waypoints.RouteDatabase
import waypoints.TileCacheRepository
import waypoints.TrackDatabase
import waypoints.TrackRecordRepository
import waypoints.WaypointRepository

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadListener {

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as connected, because the default is false.
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.isOffline = noConnectivity
        }
    }

    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    private lateinit var northUpButton: NorthUpButton
    private  var darkTheme = false
    lateinit var rootView: RelativeLayout
    lateinit var zoomCtrls: SMZoomControls
    private var exitPending = false
    private var datafieldPending = false
    private  var cachedItem: Overlay? = null
    private var currentLayerId = 0L

    private var lastLocationTime: Long = 0
    private var overzoomHintEnabled = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var lastOverZoomStep = 0

    private var layerManager2: MapOverlayManager? = null

    var gestureHandler: TileMapInteractions? = null
        private set

    private var mapLoaded = false

    private var serviceBound = false

    private var fadeButton: FadeButton? = null

    private var northUpButtonPending = false // North-up button still has to be shown

    private var needCheckLocSync = false
    private var prevLayerId = -1L

    /**
     * Parcelable description of a layer to be applied to the map.
     */
    class ActivityState(val id: Long, val enabled: Boolean, val name: String?, val title: String?, layer: BoundingBox?) : Parcelable {
        var layer: BoundingBox? = layer
            private set

        /**
         * Fields must be read in the same order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte().toInt() != 0,
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            // The boolean is written as a byte 1 or 0, and the constructor reads any non-zero byte
            // as true.
            parcel.writeByte(if (enabled) 1.toByte() else 0.toByte())
            parcel.writeString(name)
            parcel.writeString(title)
            if (layer != null) {
                parcel.writeParcelable(layer, flags)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object MapStateFactory {

            fun fromLayerInfo(ctx: Context, layerInfo: LayerRepository.LayerInfo): ActivityState {
                return ActivityState(
                    layerInfo.id,
                    layerInfo.enabled,
                    layerInfo.name,
                    ctx.getString(R.string.with_name_lower_v2, layerInfo.name),
                    layerInfo.layer
                )
            }

            @JvmField
            val CREATOR: Parcelable.Creator<ActivityState> = object : Parcelable.Creator<ActivityState> {
                override fun createFromParcel(parcel: Parcel): ActivityState {
                    return ActivityState(parcel)
                }

                override fun newArray(size: Int): Array<ActivityState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    private val layerList = ArrayList<Any>()

    private var autoCenter = true
    private var trackUp = true

    /**
     * Lazy, so the AdManager is created on first use of adManager, not when the activity is built.
     */
    private val adManagerLazy = lazy { AdManager(this) }

    private val locationSource: LocationServiceConnection = LocationServiceConnection()

    protected val adManager: AdManager get() = adManagerLazy.value

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.isOffline = false
            // Regaining a network redraws the map, so tiles missing while offline can load.
            mapView.reset2()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    companion object {
        /**
         * Stored in the companion object, so it outlives a single activity instance and is seen by
         * the next one created in the process.
         */
        private var pendingState: ActivityState? = null

        fun setPendingState(state: ActivityState?) {
            pendingState = state
        }
    }

    class CenterZoom(val center: GeoPoint2, val zoom: Int)


    override fun getLastTileTime(index: Int): Long {
        return currentLayerId
    }

    fun updateNorthUpButton2() {
        // The pending flag clears only once the hint is attached, so a visible button keeps it
        // pending for a later call.
        if (northUpButtonPending) {
            if (northUpButton.visibility != View.VISIBLE) {
                UndoHintHelper.attach(this, northUpButton)
                northUpButtonPending = false
            }
        }
    }

    override fun updateInterval(interval: Long) {
        addTrackWaypoint(interval)
    }


    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    protected open fun updateViewport(w: Int, h: Int) {
        // Errors from applying tracking flags are logged and never reach the caller.
        try {
            applyTrackingFlags(w, h)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Implemented by subclasses to set up their content inside the given layout.
     */
    protected abstract fun initContentView(container: RelativeLayout)

    fun refreshOverlay() {
        cachedItem?.isEnabled = true
    }

    fun setupToolbar() {
        UndoHintHelper.attach(this, toolbar)
    }

    fun emptyResult(): Unit? {
        return null
    }


    /**
     * Shows the data field container if it is pending and not yet visible.
     */
    fun hideDatafield() {
        // With a null container the visibility test passes, so setDatafieldsVisible(true) still
        // runs.
        if (datafieldPending && datafieldContainer?.visibility != View.VISIBLE) {
            setDatafieldsVisible(true)
            datafieldContainer?.show()
            datafieldPending = false
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.info("TileMapView: onRestoreInstanceState()")

        layerManager2?.restoreState(this, savedInstanceState)
        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            prevLayerId = savedInstanceState.getLong("bkey.prev.layer.id")
        }

        if (savedInstanceState.containsKey("bkey.need_check_loc_sync")) {
            needCheckLocSync = savedInstanceState.getBoolean("bkey.need_check_loc_sync")
            // The sync flags are restored only when the saved check flag is true. Otherwise
            // autoCenter and trackUp keep their field defaults.
            if (needCheckLocSync) {
                autoCenter = savedInstanceState.getBoolean("bkey.map_in_sync")
                trackUp = !savedInstanceState.getBoolean("bkey.map_northup")
            }
        }

        gestureHandler?.restoreState(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        Logger.info("TileMapActivity: onPause()")

        // Resets the registry to "nothing pending"; -1 is the empty marker that onResume checks.
        WaypointRegistry.apply {
            firstTimestamp = -1
            trackPoints = null
            routePoints = null
        }

        releaseTrackingState()
        releaseOverlays()

        datafieldContainer?.pause()

        // Shared repositories are closed only when the activity is really finishing, not on a
        // pause for a configuration change or a background trip.
        if (isFinishing) {
            Logger.info("TileMapActivity: shutDown()")

            LayerRepository.close()
            WaypointRepository.close()
            TrackDatabase.close()
            RouteDatabase.close()
            TrackRecordRepository.close()
            TileCacheRepository.close()

            MapAppSpecificsLoader.reset()
        }

    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(15)?.apply {
            // A null datafield container hides item 15, because null == false is false.
            isVisible = !isNotTracking() && datafieldContainer?.shown == false
        }
        return true

    }

    fun recenterIfNeeded() {
        if (checkPermissions()) {
            stopTrackingService2()
        }
    }

    override fun onResume() {
        super.onResume()

        Logger.info("TileMapActivity: onResume()")

        if (!serviceBound) {
            val bindIntent = Intent(this, TrackingService::class.java)
            // BIND_AUTO_CREATE starts the tracking service if it is not already running.
            bindService(bindIntent, locationSource, Context.BIND_AUTO_CREATE)
        }

        layerManager2?.let { lm ->
            WaypointRegistry.apply {
                if (firstTimestamp != -1L) {
                    lm.addWaypointById(this@BaseMapActivity, firstTimestamp)
                }
                routePoints?.let {
                    lm.removeWaypoints(it)
                }
                trackPoints?.let {
                    lm.removeRoutePoints(it)
                }
            }
        }

        // lastTimestamp is consumed once: it goes back to -1 even when there is no layer manager
        // or the waypoint is no longer found.
        WaypointRegistry.apply {
            if (lastTimestamp != -1L) {
                layerManager2?.let { om ->

                    WaypointRepository.getInstance(this@BaseMapActivity).getWaypoint(lastTimestamp)?.let { wp ->
                        (om.getOverlay(2) as WaypointLabelOverlay).let { overlay ->
                            overlay.addWaypoint(wp)
                        }
                        if (om.hasOverlay(24)) {
                            om.removeOverlay(24)
                        }
                        mapView.reset2()
                    }
                }
                lastTimestamp = -1L
            }
        }

        layerManager2?.also { om ->
            val overlay = (om.getOverlay(2) as WaypointLabelOverlay)
            WaypointRegistry.apply {
                if (pinnedWaypoints.isNotEmpty()) {
                    for (waypoint in pinnedWaypoints) {
                        overlay.addWaypoint(waypoint)
                    }
                }
                if (unpinnedWaypoints.isNotEmpty()) {
                    for (waypoint in unpinnedWaypoints) {
                        overlay.remove(waypoint.id)
                    }
                }
            }
        }

        exitPending = false

        if (mapLoaded) {
            updateZoomControls(mapView.zoomLevel)
        }

        val appSpecifics = MapAppSpecificsLoader.getInstance(this)
        // The cache-name alert and the pending state are mutually exclusive for one resume. The
        // pending state waits until a resume with no cache name.
        appSpecifics.cacheName?.also { layerName ->
            val fragment = AlertDialogFragment()
            val args = Bundle()
            args.putString("msg", layerName)
            args.putBoolean("bt.neg.visible", false)
            fragment.arguments = args
            DialogHelper.showDialog(this, fragment)
            // Clearing the name makes the alert appear only once.
            appSpecifics.cacheName = null // reset cache name
        } ?: run {
            pendingState?.apply {
                applyPendingState()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        layerManager2?.saveState(outState)

        mapView.tiledOverlay?.apply {
            outState.putLong("bkey.overlay.id", id)
        }
        // -1 means no previous layer, so it is not saved and restore leaves prevLayerId at -1.
        if (prevLayerId != -1L) {
            outState.putLong("bkey.prev.layer.id", prevLayerId)
        }

        // All three location-sync keys are written together only when needCheckLocSync is set, so
        // restore can trust them whenever the first is present.
        if (needCheckLocSync) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", autoCenter)
            // Stored as north-up, so restore negates it back into trackUp.
            outState.putBoolean("bkey.map_northup", !trackUp)
        }

        gestureHandler?.saveState(outState)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // A null preferences object or key returns before any reset.
        if (prefs == null || key == null) return

        // Every key not cleared below triggers mapView.reset2(), unknown keys included.
        var doReset = true
        var refreshListOvls = false

        when (key) {
            "map_tb_bottom" -> {
                // Changing the theme recreates the activity, so a map reset would be wasted work.
                darkTheme = prefs.getBoolean(key, false)
                recreate()
                doReset = false
            }
            "map.scale" -> {
                // The base scale is applied only when the map view reports scaling is available.
                if (mapView.isScaleAvailable) applyBaseScale(prefs.getFloat(key, 1f))
            }
            "cb_keep_display_active" -> mapView.keepScreenOn = prefs.getBoolean(key, false)

            "cb_tap_zoom" -> mapView.setTapZoomEnabled(prefs.getBoolean(key, false))

            "cb_zoom_animation" -> mapView.setShowZoomAnimation(prefs.getBoolean(key, true))

            "cb_overzoom" -> mapView.setFlag(16, prefs.getBoolean(key, true))

            "cb_map_pinch_rotate" -> mapView.setFlag(8, prefs.getBoolean(key, true))

            "cb_dovl_on_zoom" -> mapView.setFlag(32, prefs.getBoolean(key, true))

            "cb_scale" -> {
                if (prefs.getBoolean(key, false)) {
                    updateScalebar()
                } else {
                    // Overlay 11 is removed when the scale bar preference is switched off.
                    layerManager2?.removeOverlay(11)
                }
            }

            "pref_list_map_zoombuttons_type" -> prefs.getString(key, "normal").let { type ->
                zoomCtrls.setType(
                    if ("large" == type) {
                        SMZoomControls.ZoomType.Large
                    } else {
                        SMZoomControls.ZoomType.Normal
                    }
                )
            }

            "pref_list_map_orientation" -> {
                // A missing value counts as track-up because the default is "track_up".
                trackUp = "track_up" == prefs.getString(key, "track_up")
            }

            "cb_units_compass_list", "cb_units_list" -> {
                refreshListOvls = true
            }
        }

        if (refreshListOvls) {
            layerManager2?.let { om ->
                if (om.hasOverlay(24)) {
                    om.getOverlay(24)?.let { routeOverlay ->
                        (routeOverlay as RouteOverlay).refresh()
                    }
                }
            }
        }

        gestureHandler?.onSharedPreferenceChanged(prefs, key)

        if (doReset) {
            mapView.reset2()
        }

    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return gestureHandler?.onSingleTapConfirmed(e) == true
    }

    override fun onMapTouch2(ev: MotionEvent): Boolean {
        // The gesture handler gets the event first. A consumed event stops here and returns true.
        if (gestureHandler?.onTouchEvent(ev) == true) {
            return true
        } else if (ZoomUndoFragment.isShown()) {
            // While the zoom-undo fragment is shown, a touch only dismisses it and is reported as
            // not consumed.
            supportFragmentManager.findFragmentByTag("zscl")?.also { fragment ->
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        } else {
            // Masking drops the pointer index, so a second finger going down also counts as a
            // touch-down.
            when (ev.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> onTouchDown()
            }
        }
        return false
    }

    override fun clearTiledOverlay(id: Int) {
        try {
            // Without a tracking service the overlays are refreshed with state flags 0.
            layerManager2?.refreshOverlays(trackingService?.stateFlags ?: 0)

            // Reset and fragment removal happen only when a tiled overlay was actually set.
            if (mapView.tiledOverlay != null) {
                setOverlayLayer2(null)
                mapView.reset2()
                supportFragmentManager.findFragmentByTag("frg_toverlay_state")?.also {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
            }

        } catch (e: RemoteException) {
            Logger.error(e)
        }
    }

    override fun onScaleChanged(newMatrixScale: Float) {
        updateZoomControls(mapView.zoomLevel)
        val stepSize = mapView.overZoomStep
        val baseScale = mapView.baseScale
        applyZoomScale(baseScale, stepSize)

        val now = System.currentTimeMillis()
        // The overzoom hint needs three things: it is enabled, the overzoom step is higher than
        // the one last hinted, and more than 15000 ms have passed since the last hint. For
        // example, a hint at step 1 at time t blocks step 2 at t+10 s but allows it at t+20 s.
        if (overzoomHintEnabled && stepSize > lastOverZoomStep && now - lastLocationTime > 15000L) {
            refreshMapView()
            Snackbar.make(rootView, R.string.overzoom_snackbar_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.update) { v ->
                    onOverzoomHintClick(this@BaseMapActivity, v)
                }.show()
            // Both values change only when the snackbar is shown, so zooming back down does not
            // lower the step threshold.
            lastLocationTime = now
            lastOverZoomStep = stepSize
        }
    }

    open fun refreshState() {
        showLayerToggle()
    }

    open fun openSearchResults(title: String, loc: Location?, results: List<*>) {
        startActivity(Intent(this, SearchResultFragmentActivity2::class.java).apply {
            putExtra("title", title)
            loc?.also {
                putExtra("loc.prc", it)
            }
        })
    }

    protected fun getDefaultPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    fun openWaypointList() {
        if (AppHelper.useNewLists(this)) {
            Intent(this, WaypointListActivity::class.java).also {
                it.putExtra("show_ads", adManager.isShowAds)
                startActivity(it)
            }
        } else {
            startActivity(Intent(this, WaypointListFragmentActivity::class.java))
        }
    }

}
