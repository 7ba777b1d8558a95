package com.miberen.mapapp

import android.app.Activity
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import androidx.annotation.WorkerThread
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.ProgressMessageFragment
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.wizard.ImportLauncher
import com.google.android.material.snackbar.Snackbar
import app.dialogs.ChoiceResultListener
import app.dialogs.EditWaypointDialog
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import app.geocode.Place
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import waypoints.LayerRepository
import model.BoundingBox
import model.GeoPoint2
import model.RouteInfo
import overlay.RefreshableOverlay
import app.overlay.SearchResultsOverlay
import projection.Projection
import util.ActivityResultHandler
import app.geo.DialogHelper
import util.ErrorReporter
import app.geo.NetworkChecker

/**
 * Base class for basic map views.
 */
abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadCallback {

    private var started = false

    private var vibrator: Vibrator? = null

    lateinit var drawerLayout: DrawerLayout

    private lateinit var northUpButton: NorthUpButton

    private var navigationDrawerFragment: NavigationDrawerFragment? = null

    private var mapLegendFragment: MapLegendFragment? = null

    private var darkTheme = false

    private var stateRestored = false

    private var autoCenter = false

    private var lastLocation: Location? = null

    lateinit var mapView: ScreenTileMapView2

    lateinit var zoomControls: SMZoomControls

    private var destroyed = false

    private var infoView: View? = null

    private var pendingAction: Runnable? = null

    private var tutorialShown = false

    private var datafieldContainer: OnMapDatafieldContainer? = null

    private var layerManager: MapOverlayManager? = null

    /** De-couples the gesture side (search results, waypoints, exports). */
    private var gestureHandler: TileMapInteractions? = null

    private var offline = false

    private var lastItemId = -1L

    protected open fun createDialog(): DialogFragment {
        return AppDialogs.DefaultDialogFragment()
    }

    fun updateNorthUpButton() {
        animateNorthUpButton(northUpButton)
    }

    protected open fun initMapViews() {
        try {
            val vs = findViewById<ViewStub>(ViewIds.mapViewStub)
            ServiceLocator.getInstance(this).register(this)
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    protected open fun setDatafieldsVisible(visible: Boolean) {
        // Overlays are re-laid out only on non-tablet layouts.
        val show = resources.getBoolean(AppResourceIds.BoolRes.isTablet)
        if (visible) {
            datafieldContainer?.show()
        } else {
            datafieldContainer?.hide()
        }

        if (!show) {
            updateMapOverlays()
        }
    }

    fun showProgressMessage(msg: String?) {
        val fm = supportFragmentManager
        // Removes an earlier progress fragment, so at most one with this tag is attached.
        val prev = fm.findFragmentByTag("frg_pgr")
        if (prev != null) {
            fm.beginTransaction().remove(prev).commitAllowingStateLoss()
        }

        val pgr = ProgressMessageFragment()
        val args = Bundle()
        // A null message falls back to the default waiting text.
        args.putString("msg", msg ?: getString(AppResourceIds.StringRes.pleaseWait))
        args.putBoolean("lck_or", true)
        pgr.arguments = args
        val ft = fm.beginTransaction()
        ft.add(ViewIds.fragmentContainer, pgr, "frg_pgr")
        // The commit is allowed after state saving, so the fragment may be lost on recreation.
        ft.commitAllowingStateLoss()
    }

    open fun addRouteIds(ls: LongArray?) {
        // Null or empty arrays are ignored.
        if (ls != null && ls.isNotEmpty()) {
            loadWaypointsById(ls)
        }
    }

    override fun onResult(requestCode: Int, data: Intent?) {
        super.onResult(requestCode, data)
        when (requestCode) {
            2314 -> {
                stopTrackingService2()
            }
            2315 -> {
                resetMapLayer()
            }
            2316 -> {
                data?.getParcelableExtra<ActivityState>("layer_info")?.let { layerInfo ->
                    addLayerFromInfo(layerInfo)
                }
            }
            623476 -> {
                val tileMapOverlay = mapView.getTiledOverlay() ?: return
                // Only layers with a known extent can be zoomed to; other overlays are ignored.
                if (tileMapOverlay is TileLayerWithExtent) {
                    zoomToLayerExtent(tileMapOverlay.getBounds())
                }
            }
            623477 -> {
                val tileMapOverlay = mapView.getTiledOverlay() ?: return
                // Below the layer minimum this jumps to the minimum. At any other zoom, even one
                // inside the range, it jumps to the maximum.
                if (mapView.getZoomLevel() < tileMapOverlay.getMinZoomLevel()) {
                    mapView.zoomTo(tileMapOverlay.getMinZoomLevel())
                } else {
                    mapView.zoomTo(tileMapOverlay.getMaxZoomLevel())
                }
                mapView.redraw()
            }
        }
    }

    fun showSearchResults(searchResults: List<Place>) {
        if (searchResults.isEmpty()) return

        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            showProgress()
            // Out parameter, so the background search can hand back the place to select alongside
            // the returned center.
            val wpToShow = Ref.ObjectRef<Place?>()
            // The search runs off the main thread, as searchCenter requires; the map is updated
            // back on Main.
            val centerNZoom = withContext(Dispatchers.Default) {
                searchCenter(searchResults, this@BaseMapActivity, wpToShow)
            }

            // The map is moved only while a network is available and a center was found; otherwise
            // the view stays where it is.
            if (NetworkChecker.isAvailable(this@BaseMapActivity) && centerNZoom != null) {
                mapView.run {
                    setMapCenter(centerNZoom.center)
                    zoomTo(centerNZoom.zoom)
                    invalidate()
                    wpToShow.element?.also { wp ->
                        val layer = getModuleProvider()?.getOverlay(28) as SearchResultsOverlay?
                        layer?.setSelectedPlace(wp)

                        gestureHandler?.showSearchResultSheet(wp)
                    }
                }
            }
        }
    }

    override fun onScroll(f: Float, f2: Float): Boolean {
        gestureHandler?.onSingleTap(f, f2)
        return true
    }

    override fun onLayerUpdated(tcInfo: TiledMapLayer, s: String?) {
        // The base layer needs a full reload; the overlay only a redraw. Updates for any other
        // layer are ignored.
        if (tcInfo == mapView.getTiledMapLayer()) {
            mapView.reloadMapLayer()
        } else {
            val overlay = mapView.getTiledOverlay()
            if (overlay != null && overlay == tcInfo) {
                mapView.redraw()
            }
        }
    }

    override fun onZoomLevelChanged(i: Int) {
        // Posted to the zoom controls, so the change is applied on the UI thread.
        zoomControls.post { applyZoomLevelChange(this@BaseMapActivity, i) }
    }

    override fun onTracksSelected(ls: LongArray?) {
        applyRouteIds(ls, true)
    }

    fun showTutorial(flag: Int) {
        // No tutorial is added once the activity is finishing or destroyed.
        if (!isFinishing && !destroyed) {
            supportFragmentManager.beginTransaction().also {ft ->
                ft.setCustomAnimations(AppResourceIds.AnimRes.tutorialEnter, AppResourceIds.AnimRes.tutorialExit)
                val frg: Fragment = TutorialFragment()
                ft.add(ViewIds.fragmentContainer, frg, "frg_tut")
                ft.commitAllowingStateLoss()
            }
        }
    }

    override fun onItemsSelected(requestCode: Int, checkedItems: Array<ExpandableListDialogFragment.ListItem>, data: Intent?) {
    }

    fun stopTrackingService2() {
        try {
            // A RemoteException is reported but does not stop the shutdown: state is released, the
            // service stopped and the activity finished in every case.
            trackingService?.stopAll()
        } catch (e: RemoteException) {
            ErrorReporter.report(e)
        }
        releaseTrackingState()

        stopService(Intent(this, TrackingService::class.java))
        finish()
    }

    override fun onProjectionChanged(newProjection: Projection) {
        // Overlay 11 is refreshed only when present, before the map layer is re-applied for the
        // new projection.
        val needsOverlayUpdate = layerManager?.hasOverlay(11) == true
        if (needsOverlayUpdate) {
            val msfo = layerManager?.getOverlay(11) as RefreshableOverlay?
            msfo?.refresh()
        }
        applyMapLayer(false, null)
        refreshMapView()
        Snackbar.make(getRootView(), StringIds.projectionChanged, Snackbar.LENGTH_LONG).show()
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {
        super.onResultWithData(requestCode, data)
        when (requestCode) {
            // Both extent and zoom requests end here by dropping the overlay and removing its
            // state fragment, if one is attached.
            623476,
            623477 -> {
                setOverlayLayer(null)
                mapView.redraw()
                val layerFragment = supportFragmentManager.findFragmentByTag("frg_toverlay_state")
                layerFragment?.let {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
            }
        }
    }

    override fun onLayerError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.TileLoadCallback.ErrorCode, s: String?) {
        // Only the fallback-URL case is acted on; other error codes are dropped.
        when (errCode) {
            TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK -> {
                if (tcInfo == mapView.getTiledMapLayer()) {
                    mapView.reloadMapLayer()
                } else {
                    val overlay = mapView.getTiledOverlay()
                    if (overlay != null && overlay == tcInfo) {
                        mapView.redraw()
                    }
                }
            }
            else -> {}
        }
    }

    override fun onDismissed(requestCode: Int) {
    }

    fun applyBaseScale(scale: Float) {
        mapView.setBaseScale(scale)
        applyZoomScale(scale, mapView.getOverZoomStep())
    }

    override fun requestExport(itemType: ExportListener.ExportType, exportType: Int, vararg selectedIDs: Long) {
        gestureHandler?.requestExport(itemType, exportType, *selectedIDs)
    }

    // ---- ADDITIONAL ACTION METHODS -----

    fun setZoomLevel(i: Int) {
        val tcInfo: TiledMapLayer? = mapView.getTiledMapLayer()
        if (tcInfo != null) {
            // Zoom levels outside 0..max, or calls without a base layer, are ignored.
            if (i in 0..tcInfo.getMaxZoomLevel()) {
                mapView.zoomTo(i)
            }
        }
    }

    /**
     * Start the AddWaypointFromCoordinatesActivity.
     *
     * @param lat The latitude.
     * @param lon The longitude
     */
    fun addWaypointFromCoordinates(lat: Double, lon: Double) {
        val intent = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
        intent.putExtra("coords.latlon", doubleArrayOf(lat, lon))
        startActivity(intent)
    }

    override fun onTextsEntered(requestCode: Int, values: Array<String>, data: Bundle) {
        // At least two texts are required; only the first two are passed on.
        if (requestCode == 34542 && intent != null && values.size > 1) {
            gestureHandler?.getWaypointController()?.handleTexts(values[0], values[1])
        }
    }

    override fun onNameChosen(requestCode: Int, name: String, ls: LongArray?, data: Bundle?) {
        data?.run {
            if (containsKey("routeInfoId")) {
                val riId = getLong("routeInfoId")
                // A route not yet in the database is created from the id and the entered name.
                val ri = routeDatabase.getRouteInfo(riId) ?: RouteInfo(riId, name)
                if (containsKey("desc")) ri.setDesc(getString("desc"))
                if (containsKey("parentFolderId")) ri.setParentFolderId(getLong("parentFolderId", -1))

                // Both codes open the route editor and differ only in the flag passed.
                when (requestCode) {
                    2311 -> {
                        openRouteEditor(ri, true)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    }
                    2312 -> {
                        openRouteEditor(ri, false)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    }
                }
            }
        }
    }

    open fun addTrackWaypoint(trackID: Long) {
        trackingService?.let { binder ->
            if (TrackingHelper.resumeTrackingById(this, binder, trackID)) {
                addRouteIds(longArrayOf(trackID))
            }
        }
    }


    fun resetMapLayer() {
        mapView.getTiledMapLayer()?.run {
            // The tile cache is cleared only at the layer's maximum zoom; the gesture state is
            // reset in every case.
            if (mapView.getZoomLevel() == getMaxZoomLevel()) {
                mapView.clearTileCache()
                mapView.reloadTiles(null)
            }
        }
        gestureHandler?.resetState()
    }

    override fun onMapTouch(event: MotionEvent) {
    }

    /**
     * Show the detail-UI for a Waypoint.
     *
     * @param wpId The ID of the Waypoint.
     */
    fun showWaypointDetail(wpId: Long) {
        val frag = EditWaypointDialog()
        val args = Bundle()
        args.putBoolean("show_folders", true)
        args.putLong("wpId", wpId)
        frag.arguments = args
        DialogHelper.showDialog(this, frag)
    }

    protected open fun getMenuLayoutId(overflowFlag: Boolean): Int {
        return if (darkTheme) MapAppResourceIds.menuDark else MapAppResourceIds.menuLight
    }

    fun openHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    override fun onLayerInfoSelected(layerInfo: LayerRepository.LayerInfo, position: Int): Boolean {
        // Restricted layers are refused synchronously. Otherwise true is returned at once, before
        // the layer has loaded.
        if (adManager.isRestricted(this, layerInfo)) return false
        CoroutineScope(Dispatchers.Main).launch {
            val errorReport = MessageLog()

            val tileMapLayer = withContext(Dispatchers.IO) {
                addOverlayCoroutine(this@BaseMapActivity, layerInfo, errorReport)
            }
            // The layer is applied only when loading produced no errors; the report is shown
            // either way.
            if (tileMapLayer != null && !errorReport.hasErrors()) {
                setTiledLayer(tileMapLayer)
            }
            showErrorReport(errorReport)
        }
        return true
    }

    fun openLayerManager() {
        startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
    }

    override fun onHeadingChanged(f: Float) {
        val heading = f
        // Any nonzero heading leaves north-up mode. A heading of 0 leaves the mode unchanged.
        if (heading != 0f) {
            northUpButton.setNorthUpMode(false)
        }
        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()

        // postInvalidate above and this post let the method run from a non-UI thread.
        if ((heading != 0f) && northUpButton.visibility != View.VISIBLE) runOnUiThread { showNorthUpButton(this@BaseMapActivity) }
    }

    /**
     * Compute the zoom level to fit the given bounding box on the screen.
     *
     * @param bbox  The bounding box.
     * @param delta A delta to apply to the computed zoom level.
     * @return A pair with the mid point location of the bounding box and the zoom level.
     */
    protected fun computeZoomForBounds(bbox: BoundingBox, delta: Int): CenterZoom {
        val calcZoom = mapView.getZoomLevelForBounds(bbox)

        val st_zl = calcZoom + delta
        // Clamps the requested zoom to a usable range. The lower bound is the larger of the
        // unique-tile zoom and the layer minimum (0 without a layer). The upper bound is the layer
        // maximum (16 without a layer), and it wins when the bounds cross. Example: fit 12, delta
        // -1 gives 11; with min 3, unique 5 and max 18 the result is 11. A fit of 2 would be
        // raised to 5.
        val min_zl = minOf(
            mapView.getTiledMapLayer()?.getMaxZoomLevel() ?: 16,
            maxOf(mapView.getUniqueTileZoomLevel(), maxOf(mapView.getTiledMapLayer()?.getMinZoomLevel() ?: 0, st_zl))
        )
        return CenterZoom(bbox.getCenter(), min_zl)
    }

    /**
     * Open up the settings for the map screen.
     */
    fun openMapOptions() {
        startActivity(Intent(this, V11OptionsActivity::class.java))
    }

    override fun getFeatureSet(mode: Int): MapOverlayManager? {
        return layerManager
    }

    fun openRouteList(packId: Long) {
        if (AppHelper.useNewLists(this)) {
            val intent = Intent(this, RouteListActivity::class.java)
            intent.putExtra("show_ads", adManager.showAds())
            startActivity(intent)
        } else {
            val intent = Intent(this, P2PRouteListFragmentActivity::class.java)
            // -1 means no folder; the extra is then omitted.
            if (packId != (-1L)) intent.putExtra("folder.item_id", packId)
            startActivity(intent)
        }
    }

    override fun getPrimaryMapView(flag: Int): ScreenTileMapView2? = mapView

    override fun onWaypointsListed(searchResults: List<Place>) {
        showSearchResults(searchResults)
    }

    protected fun getNavigationDrawerFragment(): NavigationDrawerFragment? {
        return navigationDrawerFragment
    }

    fun openTrackList() {
        if (AppHelper.useNewLists(this)) {
            val intent = Intent(this, TrackListActivity::class.java)
            intent.putExtra("show_ads", adManager.showAds())
            startActivity(intent)
        } else {
            startActivity(Intent(this, TrackListFragmentActivity::class.java))
        }
    }

    override fun getOverlayId(layerId: Int): Long {
        // Returns -1 when no overlay is set; the layer id argument is not used.
        return mapView.getTiledOverlay()?.getId() ?: -1L
    }

    protected fun getModuleProvider(): MapOverlayManager? {
        return layerManager
    }

    fun openTripMaster() {
        val intent = Intent(this, TripMasterActivity::class.java)
        intent.putExtra("show_ads", adManager.showAds())
        startActivity(intent)
        overridePendingTransition(AppResourceIds.AnimRes.tripMasterEnter, AppResourceIds.AnimRes.tripMasterExit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Any non-OK result is ignored, including request 2315.
        if (Activity.RESULT_OK != resultCode) {
            return
        }

        if (requestCode == 2315) {
            // 2315 is handled directly. Other codes go to the import launcher first and fall
            // through to the generic handler only if it did not take them.
            resetMapLayer()
        } else if (!ImportLauncher.handleActivityResult(this, requestCode, resultCode, intent)) {
            ActivityResultHandler.handleActivityResult(this, requestCode, resultCode, intent)
        }
    }

    class CenterZoom(
        val center: GeoPoint2,
        val zoom: Int,
    )

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        /**
         * Coming back online also redraws, so missing tiles are requested; going offline only sets
         * the flag.
         */
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            this@BaseMapActivity.mapView.redraw()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as connected.
            val noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.setOffline(noConnection)
        }
    }

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    companion object {
        fun setPendingState(state: ActivityState) {
            applyLayerInfo(state)
        }
    }
}

/**
 * Search the best suitable zoom-level for the search results.
 * This can only be called in a background thread.
 *
 * @param searchResults The list of search results.
 * @return The center location and the zoom level.
 */
@WorkerThread
private fun searchCenter(searchResults: List<Place>, tileMapCallback: TileMapViewCallback, outWaypointToSelect: Ref.ObjectRef<Place?>): BaseMapActivity.CenterZoom? {
    // Empty input yields null. One result keeps the current zoom (16 without a map view) and is
    // the only case that fills the out reference. Several results use their common extent; if no
    // extent can be computed, the result is null.
    return if (searchResults.isEmpty()) null
    else {
        val mapView = tileMapCallback.getPrimaryMapView(Context.MODE_PRIVATE)

        when (searchResults.size) {
            1 -> {
                val wp = searchResults[0]
                outWaypointToSelect.element = wp
                BaseMapActivity.CenterZoom(wp.geoPoint, mapView?.getZoomLevel() ?: 16)
            }
            else -> {
                val ext = SearchResultExtentExt.exec(searchResults)
                // 14 applies only when an extent exists but no map view is available.
                val newZoom = ext?.let { mapView?.getZoomLevelForBounds(it) } ?: 14
                ext?.let { BaseMapActivity.CenterZoom(it.getCenter(), newZoom) }
            }
        }
    }
}
