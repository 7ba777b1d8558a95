package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.dialogs.AlertDialogFragment
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import app.geo.ContentUriHelper
import com.miberen.mapapp.DialogLauncher
import app.geo.Logger
import app.geo.UndoHintHelper
import app.geo.LocationProvider
import util.PrefsHelper
import geo.BoundingBox
import geo.GeoPoint2
import layers.LayerManager
import overlays.ArrowOverlay
import app.overlay.Overlay
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler, TiledMapLayer.TileLoadCallback {

    companion object {
        /**
         * This lives in the companion object, so a requested state outlasts any single activity
         * instance.
         */
        private var pendingMapState: ActivityState? = null

        fun requestMapState(state: ActivityState) {
            pendingMapState = state
        }
    }

    class CenterZoom(val center: GeoPoint2, val zoom: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Switches the map view between online and offline mode when network availability changes.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Becoming available both clears offline mode and redraws. Losing the network only sets
         * offline mode.
         */
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.redraw()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * Connectivity broadcast receiver that sets the map view offline if there is no connectivity.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as connected, so the map goes online.
            val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
            mapView.setOffline(noConnectivity)
        }
    }

    private var isAttributionShown = false
    private lateinit var seekbar: WideSeekbar
    private var vibrator: Vibrator? = null
    private var infoText: TextView? = null

    lateinit var toolbar: Toolbar
    private lateinit var northUpButton: NorthUpButton
    private lateinit var navigationDrawer: NavigationDrawerFragment
    private var mapLegend: MapLegendFragment? = null

    lateinit var rootView: RelativeLayout

    lateinit var zoomControls: SMZoomControls
    private lateinit var zoomCtrlsContainer: View

    private var pendingRunnable: Runnable? = null
    private var cachedItem: Overlay? = null

    private var currentLayerId = 0L
    private var lastLocationTime = 0L

    private var datafieldContainer: OnMapDatafieldContainer? = null
    private lateinit var layerManager: LayerManager

    protected var moduleProvider: MapOverlayManager? = null
        private set

    private var gestureHandler: TileMapInteractions? = null
    private var mapLoaded = false
    private var layerManagerBound = false
    private lateinit var fadeButton: FadeButton
    private var northUpHintShown = false
    private var skipMapRestore = false

    private var prevLayerId = -1L
    private val layerList = ArrayList<Runnable>()

    private var autoCenter = true

    override fun onItemSelected(selectionType: Int, item: ExpandableListDialogFragment.ListItem, extras: Intent?) {
        when (selectionType) {
            2310 -> {
                val c = datafieldContainer ?: return
                val controller = c.datafieldController ?: return
                // The field type is replaced only when the extras name the slot being replaced.
                // The item is cast to IntItem, so any other item type throws here.
                if (extras != null && extras.hasExtra("used_field")) {
                    controller.replaceFieldType(extras.getIntExtra("used_field", -1),
                        (item as ExpandableListDialogFragment.IntItem).value)
                }
            }
            2317 -> {
                // A non-string item or a null text starts no search.
                val query = (item as? ExpandableListDialogFragment.StringItem)?.text
                if (query != null) {
                    // The search runs on IO while the progress message shows on Main. The progress
                    // fragment is removed before either the results or the no-match toast appear.
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressMessage(getString(R.string.searching_with_placeholder))
                        val context = this@BaseMapActivity
                        // Without a search location in the extras, the last known device location
                        // is used.
                        val searchLoc = extras?.getParcelableExtra<Location>("searchLoc")
                            ?: LocationProvider.getLastLocation(this@BaseMapActivity)
                        val locations = withContext(Dispatchers.IO) {
                            WrapperExt.createLocationInfo(this@BaseMapActivity, query, searchLoc)
                        }
                        removeProgressFragment()

                        if (!locations.isNullOrEmpty()) {
                            showSearchResults(locations)
                        } else {
                            Toast.makeText(context, context.getString(R.string.wy_no_location_matching, query),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        // The gesture handler receives every selection, including the 2310 and 2317 ones handled
        // above.
        gestureHandler?.onNavigationResult(selectionType, item, extras)
    }

    override fun onWaypointsChosen(list: ArrayList<Waypoint>) {
        applyCenterResult(list)
    }

    protected open fun addMenuItem(menu: Menu): MenuItem {
        // Item id 300 identifies this entry when it is selected.
        return menu.add(Menu.NONE, 300, Menu.NONE, R.string.prevent_dim_standby).setIcon(R.drawable.ic_386_brightness_low)
    }

    /**
     * Runs [UndoHintHelper.showHint] on the north-up button if it is visible.
     */
    fun resetNorthUp() {
        // The hint is shown, and the flag set, only while the north-up button is visible.
        if (northUpButton.visibility == View.VISIBLE) {
            UndoHintHelper.showHint(this, northUpButton)
            northUpHintShown = true
        }
    }

    /**
     * Switch the main tiled map layer.
     *
     * @param tml the new tile map layer
     * @param checkScale flag if the current map center and zoom level should be checked against the
     * new layer properties
     */
    open fun switchMapLayer(tml: TiledMapLayer, checkScale: Boolean) {
        // The old id is captured before `currentLayerId` is overwritten, so the offline dialog can
        // offer to switch back to the previous layer.
        val oldId = currentLayerId
        currentLayerId = tml.id
        mapView.setTiledMapLayer(tml)

        // The zoom is clamped to the new layer's range. For example, zoom 18 on a layer with
        // maxZoom 16 becomes 16.
        val zoom = mapView.zoomLevel
        when {
            zoom > tml.maxZoom -> mapView.setZoomLevel(tml.maxZoom)
            zoom < tml.minZoom -> mapView.setZoomLevel(tml.minZoom)
        }
        mapView.postInvalidate()
        showAttribution(tml)

        // This runs after the clamp so the controls show the clamped level and the matching in/out
        // button states.
        updateZoomControls(mapView.zoomLevel)

        // Open dialogs are dismissed before the offline dialog may be shown.
        DialogLauncher.dismissAll(this)
        if (checkScale && tml is FileTileLayer) {
            val center = mapView.fillMapCenter()
            // This check uses `zoom`, which holds the level from before the clamp above.
            if (!tml.isZoomSupported(center.lat, center.lon, zoom)) {
                prevLayerId = oldId
                val frg = OfflineDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("bbox", tml.gcsBounds)
                        putInt("minz", tml.minZoom)
                        putInt("maxz", tml.maxZoom)
                        putLong("prevLayerId", oldId)
                        putBoolean("showSwitchBt", true)
                    }
                }
                DialogLauncher.showFragment(supportFragmentManager, frg, true)
            }
        }

        // A cache download starts only when the layer has cache info and CacheCheck reports it
        // available for this layer id.
        val ci = tml.cacheInfo(this)
        if (null != ci) {
            val lid = tml.id.toString()
            if (CacheCheck.isAvailable(this, lid)) {
                CacheCheck.startDownload(this, tml.name(this), ci, lid)
            }
        }
    }

    fun removeProgressFragment() {
        val fm = supportFragmentManager
        val f = fm.findFragmentByTag("frg_pgr")
        if (null != f) {
            // commitAllowingStateLoss lets this run after the activity state is saved, for example
            // when a search coroutine finishes late, without throwing IllegalStateException.
            fm.beginTransaction().remove(f).commitAllowingStateLoss()
        }
    }

    override fun onStateChanged(state: Int) {
        openLayerManager()
    }

    fun syncMenuItem() {
        val showMenu = moduleProvider?.hasOverlay(11) == true
        if (showMenu) {
            // Overlay 11 is hidden and kept in `cachedItem` only when the provider already has it.
            cachedItem = moduleProvider?.getOverlay(11)?.also { it.isVisible = false }
        }
    }

    /**
     * Set an overlay layer above the standard map.
     * @param tml the TiledMapLayer or null to clear the overlay
     */
    protected open fun setOverlayLayer(tml: TiledMapLayer?) {
        mapView.setTiledOverlay(tml)
        if (tml != null) {
            val ci = tml.cacheInfo(this)
            if (null != ci) {
                val lid = tml.id.toString()
                if (CacheCheck.isAvailable(this, lid)) {
                    CacheCheck.startDownload(this, tml.name(this), ci, lid)
                }
            }
        }
        updateOverlayOpacityBar(tml)
    }

    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, category: Int): Boolean {
        // When the ad manager consumes the selection, no layer is loaded and false is returned.
        if (adManager.handleLayerSelection(this, layerInfo)) {
            return false
        }
        val newLayer = layerManager.loadLayer(this, layerInfo.layerId)
        // applyMapLayer is called even when the layer cannot be used, and receives that result.
        val canUse = canUseLayer(newLayer)
        applyMapLayer(canUse, newLayer)
        return canUse
    }

    /**
     * Runs [UndoHintHelper.showHint] on the toolbar.
     */
    fun isToolbarAnimated(): Boolean {
        return UndoHintHelper.showHint(this, toolbar)
    }

    /**
     * Center the map on a bbox and zoom to fit it, clamped to the given zoom range.
     * @param zoomFor the bbox for the zoom calculation
     * @param minZoom the minimal zoom level
     * @param maxZoom the max zoom level
     */
    fun zoomToBbox(zoomFor: BoundingBox, minZoom: Int, maxZoom: Int) {
        mapView.setMapCenter(zoomFor.getCenter())
        // The clamp keeps the result between minZoom and maxZoom. A fitted zoom of 19 with range
        // 3..17 gives 17. If minZoom exceeds maxZoom, maxZoom wins because `min` is applied last.
        setZoomLevel(min(maxZoom, max(minZoom, mapView.zoomForBbox(zoomFor))))
        mapView.postInvalidate()
    }

    /**
     * Update the zoom controls (zoom level and in/out buttons).
     */
    protected fun updateZoomControls(zoomLevel: Int) {
        // Without a tiled map layer the zoom controls are left unchanged.
        if (mapView.tiledMapLayer != null) {
            zoomControls.apply {
                setZoomLevel(zoomLevel)
                setIsZoomInEnabled(mapView.canZoomIn())
                setIsZoomOutEnabled(mapView.canZoomOut())
            }
        }
    }

    /**
     * Checks whether tiles of the current layer can be fetched now.
     * @return true if so, else false after showing a dialog with the reason
     */
    @SuppressLint("MissingPermission")
    fun checkOfflineAvailable(): Boolean {
        val tml = mapView.tiledMapLayer
        // A null layer skips the readiness check and goes on to the licence and cache-root checks.
        if (tml != null && !tml.isReady) {
            val dlg = AlertDialogFragment()
            val bundle = Bundle()
            bundle.putString("msg", getString(R.string.offline_tileprovider_currently_unavailable))
            bundle.putString("bt.pos.txt", getString(android.R.string.ok))
            bundle.putBoolean("bt.neg.visible", false)
            dlg.arguments = bundle
            DialogLauncher.showDialog(this, dlg)
            return false
        }

        if (!AppHelper.isLicensed(application)) {
            AppHelper.showDefaultMessage(this)
            return false
        }
        val rootDir = AppHelper.getCacheRootDir(this)
        if (!rootDir.exists()) {
            val dlg = AlertDialogFragment()
            val bundle = Bundle()
            val absolutePath = rootDir.absolutePath
            bundle.putBoolean("bt.pos.visible", false)
            bundle.putString("title", getString(R.string.error))
            bundle.putString("msg", getString(R.string.cache_root_doesnt_exists, absolutePath))
            dlg.arguments = bundle
            DialogLauncher.showDialog(this, dlg)
            return false
        }

        try {
            // With no bound tracking service the flags count as 0. A RemoteException is only
            // logged, and the remaining checks still run.
            val flags = trackingService?.stateFlags ?: 0
            if (flags != 0) {
                val dlg = AlertDialogFragment()
                val bundle = Bundle()
                bundle.putString("msg",
                    StringBuilder(TrackActions.buildWarningMessage(this, flags)).append("\n\n")
                        .append(getString(R.string.wy_abnormal_behaviour_during_tracking)).toString())
                bundle.putBoolean("bt.pos.visible", false)
                bundle.putString("bt.neg.txt", getString(android.R.string.ok))
                dlg.arguments = bundle
                DialogLauncher.showDialog(this, dlg)
                return false
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }

        // A null `tml` also passes this test, so with no layer set the connectivity checks still
        // run. Offline layers skip them entirely.
        if (tml !is OfflineTileLayer) {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo
            val isConnected = ni != null && ni.isConnected
            if (!isConnected) {
                val dlg = AlertDialogFragment()
                val bundle = Bundle()
                bundle.putString("msg", getString(R.string.internet_needed))
                bundle.putString("bt.neg.txt", getString(android.R.string.cancel))
                bundle.putBoolean("bt.pos.visible", false)
                dlg.arguments = bundle
                DialogLauncher.showDialog(this, dlg)
                return false
            }
            // The `ni!!` dereferences cannot fail: a null `ni` makes `isConnected` false, and that
            // case has already returned above.
            val wifi = isConnected && ni!!.type == ConnectivityManager.TYPE_WIFI
            // Any connection other than Wi-Fi ends in a dialog and returns false, whether or not
            // the device is roaming. Only the dialog's continue button, carrying action 2315,
            // leads any further.
            if (!wifi) {
                if (ni!!.isRoaming) {
                    val dlg = AlertDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("msg", getString(R.string.no_wifi_but_roaming))
                    bundle.putString("bt.pos.txt", getString(R.string.continue_))
                    bundle.putInt("action", 2315)
                    dlg.arguments = bundle
                    DialogLauncher.showDialog(this, dlg)
                    return false
                }
                val dlg = AlertDialogFragment()
                val bundle = Bundle()
                bundle.putString("msg", getString(R.string.no_wifi_but_mobile))
                bundle.putString("bt.pos.txt", getString(R.string.continue_))
                bundle.putInt("action", 2315)
                dlg.arguments = bundle
                DialogLauncher.showDialog(this, dlg)
                return false
            }
        }
        return true
    }

    /**
     * Runs [UndoHintHelper.showHint] on the zoom controls container.
     */
    fun isZoomControlsAnimated(): Boolean {
        return UndoHintHelper.showHint(this, zoomCtrlsContainer)
    }

    /**
     * Show a [MessageLog] Report.
     * @see DialogLauncher.errorDialog
     */
    protected open fun showErrorReport(report: MessageLog) {
        if (report.hasMessages()) {
            DialogLauncher.showDialog(this, DialogLauncher.errorDialog(report.getTitle(), report.formatReport()))
        }
    }

    /**
     * A helper to close the drawer and run something afterwards.
     */
    fun closeDrawerThen(runnable: Runnable) {
        // The runnable is only stored here. This method does not run it.
        pendingRunnable = runnable
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    override fun onChoiceResult(requestCode: Int, choice: Int, data: Intent?) {
        if (requestCode == 323) {
            val file = shareFile()
            val uri = ContentUriHelper.getUri(this, file)

            // Choice 0 opens a viewer chooser for the PNG. Any other choice shares it with a
            // caption such as "<app name>, <formatted map center>".
            if (choice == 0) {
                val i = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "image/png"
                    setData(uri)
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                startActivity(Intent.createChooser(i, getString(R.string.share_view_as)))
            } else {
                val cf = CoordFormatProvider.createFromPrefs(this, defaultPrefs)
                val b = mapView.fillMapCenter()
                val s = buildString {
                    append(getString(R.string.app_name)).append(", ")
                    append(cf.formatCoords(b.lat, b.lon))
                }
                ExportShareHelper.shareStream(this, uri, getString(R.string.view_as_png), s, null, "image/png")
            }
        }
    }

    protected open fun onTrackingModeChanged(mode: DefaultModeKeys.Mode) {
        inflateDatafieldContainer()
        if (trackingService != null) {
            datafieldContainer?.updateMode(this, trackingService!!, mode)
        }
    }

    override fun onResumeMap() {
        // When restoring is skipped, the overlay layer and track layers are not reloaded. The
        // queued runnables below still run.
        if (!skipMapRestore) {
            val ids = PrefsHelper.readIdList(defaultPrefs, "map.tiledoverlays.ids")
            // Only the first stored overlay id is restored.
            if (ids.isNotEmpty()) {
                val report = MessageLog()
                val tml = layerManager.findLayer(this, ids.first(), report)
                // If there are report errors or no layer was found, the report is logged and shown
                // as a toast, and no overlay is set.
                if (!report.hasErrors() && tml != null) {
                    mapView.setTiledOverlay(tml)
                    updateOverlayOpacityBar(tml)
                } else {
                    Logger.logMessage(report.formatReport())
                    Toast.makeText(this, report.formatReport(), Toast.LENGTH_SHORT).show()
                }
            }

            // Track layers are refreshed on IO. The map is redrawn only when the refresh returns
            // entries.
            CoroutineScope(Dispatchers.Main).launch {
                val list = withContext(Dispatchers.IO) {
                    trackManager.refreshLayers(this@BaseMapActivity)
                }
                if (list.isNotEmpty()) {
                    (moduleProvider?.getOverlay(2) as ArrowOverlay?)?.applyWaypoints(list)
                    mapView.redraw()
                }
            }
        }

        // Queued runnables run once per resume and are then cleared, so none runs twice.
        for (r in layerList) {
            r.run()
        }
        layerList.clear()

        val prefs = defaultPrefs
        // The scale bar is on by default and the grid overlay is off by default.
        if (prefs.getBoolean("cb_scale", true)) {
            updateScalebar()
        }

        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
            moduleProvider?.getOverlay(12)
        }

        // A stored base scale is applied only when the map can over-zoom and the scale is above 1.
        if (mapView.canOverZoom()) {
            val baseScale = prefs.getFloat("map.scale", 1f)
            if (baseScale > 1f) {
                applyBaseScale(baseScale)
            }
        }

        // onMapReady runs here only while the attribution has not been shown and ads are enabled.
        if (!isAttributionShown && adManager.isEnabled) {
            onMapReady()
        }

        updateZoomControls(mapView.zoomLevel)
        // The zoom scale is reapplied only when the map is currently over-zoomed.
        if (mapView.overZoomStep > 0) {
            applyZoomScale(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mapLegend?.updateContent()
        }

        // The tutorial appears 1.5 s after resume when the stored tutorial version is older than
        // the latest one. A missing value counts as 0.
        val tutVersion = prefs.getInt("pres.tut.version", 0)
        if (tutVersion < TutorialVersion.latest()) {
            rootView.postDelayed({
                showTutorial(tutVersion)
            }, 1500L)
        }

        // This is set only after all restore steps above have been started.
        mapLoaded = true

        scheduleDelayedCheck()
    }

}
