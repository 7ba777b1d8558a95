package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import waypoints.WaypointRepository
import app.dialogs.EnterNameDialog
import app.dialogs.ExpandableListDialogFragment
import app.geo.BitUtils
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.Logger
import app.geo.NetworkChecker
import helpers.toGeoPoint
import layers.MarkerOverlay
import model.GeoPoint
import model.Route
import model.Waypoint
import modes.MainActionModeCallback
import modes.MeasureController
import modes.RouteActionCallback
import modes.RouteController
import modes.TrimActionModeCallback
import modes.WaypointController
import app.navigation.NavigableRouteOverlay
import app.navigation.NavigationFragment
import app.navigation.RouteProviderLookup
import app.route.ui.RoutePlanFragment
import navigation.NavState
import navigation.RouteModel
import app.geocode.Place
import sheets.BottomSheetFragment
import app.featureinfo.WaypointInfoFragment
import app.featureinfo.FeatureInfoFragment2
import app.featureinfo.FeatureInfoFragment
import app.featureinfo.RouteDetailsFragment
import app.featureinfo.SearchResultFragment
import app.featureinfo.TrackInfoFragment

/**
 * Handles the interactions with the map (touches, long presses, back presses) together with the
 * action modes and bottom sheets started from the map.
 */
class TileMapInteractions(private val tileMapActivity: BaseMapActivity) : ExportScheduler {
    private val appContext = tileMapActivity.applicationContext

    private val mapView = tileMapActivity.mapView

    private val vibrator = NetworkChecker.getVibrator(appContext)

    // Whether a long press on the map places a marker and shows its bottom sheet.
    private var longClickEnabled = PreferenceManager
        .getDefaultSharedPreferences(appContext)
        .getBoolean("mrkr.lng_clck", false)

    // Time of the last long press on the map; the bottom sheet is not dismissed within 2 s after it.
    private var lastTapTime = -1L
    private var lastTapPoint: GeoPoint? = null

    private var routeActionCallback: RouteActionCallback? = null
    private var navigationFragment: NavigationFragment? = null

    private var selectedItem: Waypoint? = null
    private var touchedItem: Waypoint? = null

    // Action modes (add waypoint selection, trim bbox, main); the route and waypoint
    // controllers below handle the editing tools on the map.
    var selectionActionMode: ActionMode? = null
    var trimActionMode: ActionMode? = null
    var mainActionMode: ActionMode? = null

    var routeController: RouteController? = null
        private set
    var measureController: MeasureController? = null
    var waypointController: WaypointController? = null
        private set

    /** Start waypoint tracking/navigation, optionally pre-targeting a waypoint. */
    fun startNavigation(wpId: Long = -1L) {
        dismissBottomSheet()
        val controller = WaypointController(tileMapActivity, wpId)
        controller.start()
        waypointController = controller
    }

    /** Start waypoint tracking with pre-selected waypoints as targets. */
    fun startNavigationWithWaypoints(wpIds: LongArray) {
        dismissBottomSheet()
        val controller = WaypointController(tileMapActivity, -1L, wpIds)
        controller.start()
        waypointController = controller
    }

    /** Whether a route calculation can be started; at present this always returns false. */
    fun canStartNavigation(): Boolean {
        val trackingService = tileMapActivity.trackingService ?: return false
        // Any of the bits in 1920 being set blocks a start.
        if (BitUtils.hasFlag(trackingService.stateFlags, 1920)) {
            return false
        }
        RouteProviderLookup.getDefaultProvider(appContext)
        return false
    }

    /** Start trim/crop mode, optionally with a pre-existing bounding box. */
    fun startTrimMode(initialBbox: RectF? = null) {
        dismissBottomSheet()
        // startSupportActionMode may return null, in which case isTrimBoxActive stays false.
        trimActionMode = tileMapActivity.startSupportActionMode(TrimActionModeCallback(tileMapActivity, initialBbox))
        mapView.reset2()
    }

    /** Forwarding map taps to the route calculation fragment is currently disabled. */
    private fun isRouteCalcActive(): Boolean = false

    /** Whether the waypoint navigation controller is active. */
    private fun isWaypointEditing(): Boolean {
        return waypointController?.isActive == true
    }

    /** Whether a trim/bbox action mode is active. */
    private fun isTrimBoxActive(): Boolean {
        return trimActionMode != null
    }

    /** Whether a selection action mode is active. */
    private fun isSelectionActive(): Boolean {
        return selectionActionMode != null
    }

    /** Find the current location at the touch point. */
    private fun findLocationAt(event: MotionEvent): Location? {
        val overlayManager = tileMapActivity.getOverlayManager()
        val locationOverlay = overlayManager?.getLocationOverlayOrNull()
        if (locationOverlay != null && locationOverlay.enabled) {
            if (locationOverlay.hitTest(event)) {
                return locationOverlay.getLocation()
            }
        }
        return null
    }

    /** Find the waypoint marker item at the touch point. */
    private fun findItemAt(event: MotionEvent): Waypoint? {
        val overlayManager = tileMapActivity.getOverlayManager()
        val dbOverlay = overlayManager?.getWaypointOverlayOrNull()
        if (dbOverlay != null && dbOverlay.enabled) {
            return dbOverlay.findWaypointAt(event.x, event.y)
        }
        return null
    }

    /** Push navigation info to the navigation fragment. */
    fun updateNavigationInfo(ctx: Context, navigationUpdateInfo: NavState) {
        // The cached fragment is used first, then a lookup by tag; when neither exists the update
        // is dropped.
        val navFrag = navigationFragment ?: tileMapActivity.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?
        navFrag?.updateNavInfo(ctx, navigationUpdateInfo)
    }

    /** Handle back press. Returns true if handled. */
    fun onBackPressed(): Boolean {
        // Each back press undoes only one layer, in this order: bottom sheet, add waypoint
        // selection, trim mode, route editing, main action mode, route plan panels, running
        // navigation.
        if (dismissBottomSheet()) return true

        if (isSelectionActive()) {
            selectionActionMode?.finish()
            selectionActionMode = null
            return true
        }

        if (isTrimBoxActive()) {
            trimActionMode?.finish()
            trimActionMode = null
            return true
        }

        if (isRouteActive()) {
            routeController?.close()
            routeController = null
            return true
        }

        if (measureController?.isActive == true) {
            measureController?.close()
            return true
        }

        if (mainActionMode != null) {
            mainActionMode?.finish()
            mainActionMode = null
            return true
        }

        // Route plan panels are dismissed step by step.
        if (dismissRouteCalc()) return true

        // Uses the same flag mask as isNavigationRunning. The navigation fragment is removed and
        // the tracking state is reset together.
        if (BitUtils.hasFlag(tileMapActivity.trackingService?.stateFlags ?: 0, 2112)) {
            val navFrag = tileMapActivity.supportFragmentManager.findFragmentByTag("frag_nav_on_map")
            navFrag?.let {
                tileMapActivity.supportFragmentManager.beginTransaction().remove(it).commit()
            }
            tileMapActivity.trackingService?.stopNavRoute()
            return true
        }

        // Waypoint editing is stopped, but false is still returned, so the activity goes on
        // handling the back press as well.
        if (isWaypointEditing()) {
            waypointController?.stop()
        }
        return false
    }

    /**
     * Handle a press at the given screen position.
     * @return true if the press was consumed.
     */
    fun onSingleTap(x: Float, y: Float): Boolean {
        // Tap priority is route editing, then waypoint editing, then route calculation, then
        // marker placement. A branch only consumes the tap, with a vibration, when its handler
        // reports it as handled.
        if (isRouteActive() && routeController?.onTap(x, y) == true) {
            NetworkChecker.vibrate(vibrator)
            return true
        }

        if (measureController?.onTap(x, y) == true) {
            NetworkChecker.vibrate(vibrator)
            return true
        }

        if (isWaypointEditing() && waypointController?.handleTap(x, y) == true) {
            NetworkChecker.vibrate(vibrator)
            return true
        }

        if (isRouteCalcActive()) {
            val consumed = findRouteCalcFragment()?.onMapTouch(x, y) == true
            if (consumed) NetworkChecker.vibrate(vibrator)
            return consumed
        }

        // Long press places a marker unless route editing, selection or waypoint editing is active.
        if (longClickEnabled && !isRouteActive() && !isSelectionActive() && !isWaypointEditing()) {
            // Whenever the preference is on and no editing or selection is active, any tap not
            // consumed above places the marker and is consumed.
            handleMapLongClick(x, y)
            return true
        }
        return false
    }

    /**
     * Place the marker at the touched point, center the map there and show the point's bottom sheet.
     */
    private fun handleMapLongClick(x: Float, y: Float) {
        // The time is set before the overlay manager check, so the 2 s window in
        // isLongPressPending starts even when no marker can be placed.
        lastTapTime = System.currentTimeMillis()

        val overlayManager = tileMapActivity.getOverlayManager()
        if (overlayManager == null) {
            return
        }
        val point = GeoPoint()
        mapView.screenToWorld(x, y, point)
        point.normalize()

        // The cast throws if overlay 24 is missing or is not a MarkerOverlay.
        val marker = overlayManager.getOverlay(24) as MarkerOverlay
        marker.setPosition(point)
        mapView.moveMap(point.latitude, point.longitude)
        showGeoPointSheet(point)
        lastTapPoint = point
    }

    /** Restore state from a bundle (called from onCreate). */
    fun restoreState(savedInstanceState: Bundle) {
        // Only the first matching mode is restored: trim takes precedence over add waypoint, which
        // takes precedence over route editing.
        when {
            savedInstanceState.containsKey("am.trimbbox.active") &&
                    savedInstanceState.getBoolean("am.trimbbox.active") ->
                startTrimMode()

            savedInstanceState.containsKey("am.addwp.active") &&
                    savedInstanceState.getBoolean("am.addwp.active") ->
                startAddWaypointMode()

            savedInstanceState.containsKey("am.route.active") &&
                    savedInstanceState.getBoolean("am.route.active") ->
                showRouteEdit(savedInstanceState.getLong("am.route.route_id"))
        }
    }

    /** Save state to a bundle (called from onSaveInstanceState). */
    fun saveState(outState: Bundle) {
        // The main action mode and waypoint editing are not written, so restoreState cannot bring
        // them back.
        outState.putBoolean("am.addwp.active", selectionActionMode != null)
        outState.putBoolean("am.trimbbox.active", trimActionMode != null)
        outState.putBoolean("am.route.active", isRouteActive())
        if (isRouteActive()) {
            // isRouteActive() returning true implies routeController is non-null.
            outState.putLong("am.route.route_id", routeController!!.routeId)
        }
    }

    /** Handle shared preference changes. */
    fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_def_coord_ref", "pref_def_coord_format" -> {
                // routeActionCallback is only created by startAddWaypointMode, so a refresh only
                // happens while that selection mode is on.
                if (isSelectionActive()) routeActionCallback?.refresh()
            }

            "mrkr.lng_clck" -> {
                // The default of false matches the initial read, so a removed preference turns
                // long press marking off.
                longClickEnabled = sharedPreferences.getBoolean(key, false)
            }
        }
    }

    /** The map centre moved: the add-waypoint mode shows the new centre that "Add" would save. */
    fun onCenterChanged() {
        if (isSelectionActive()) routeActionCallback?.refresh()
    }

    // ---- Gesture handling ----

    /** Handle gesture long-press events.
     *
     *  @return true if the event was consumed, e.g. when a bottom sheet is dismissed.
     */
    fun onGestureLongPress(event: MotionEvent): Boolean {
        // Route editing, then waypoint editing, then the location dot get the long press before
        // any bottom sheet is dismissed.
        if (isRouteActive() && routeController?.onLongPress(event) == true) return true
        if (isWaypointEditing() && waypointController?.handleLongPress(event) == true) return true

        val overlayManager = tileMapActivity.getOverlayManager()
        val locationOverlay = overlayManager?.getLocationOverlayOrNull()
        if (locationOverlay != null && locationOverlay.enabled && locationOverlay.hitTest(event)) {
            locationOverlay.getLocation()?.let {
                showLocationSheet(it)
            }
            // Consumed whenever the location dot is hit, even if no location is available to show.
            return true
        }

        // Dismiss the bottom sheet, unless a long press on the map happened just before.
        return isLongPressPending()
    }

    /** Handle touch events. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_MASK strips the pointer index bits, so multi-touch actions compare correctly
        // against the MotionEvent constants.
        val act = event.action and MotionEvent.ACTION_MASK

        // While route editing is active, the route controller receives every touch event and the
        // map overlays below never see it.
        if (isRouteActive()) {
            return routeController?.onTouch(event) == true
        }

        if (isWaypointEditing()) {
            // On ACTION_DOWN, a hit on the GPS location takes precedence over a hit on a waypoint
            // marker.
            if (act == MotionEvent.ACTION_DOWN) {
                // Check if GPS location should be used as position
                val gpsLocation = findLocationAt(event)
                if (gpsLocation != null) {
                    waypointController?.setPosition(gpsLocation.toGeoPoint(), false)
                    return true
                }

                // Check if an existing waypoint marker was touched
                val item = findItemAt(event)
                if (item != null) {
                    waypointController?.setPosition(item.geoPoint, false)
                    touchedItem = item
                    return true
                }
            } else if (touchedItem != null) {
                when (act) {
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        touchedItem = null
                        return true
                    }

                    else -> {
                        // Consume all events while a waypoint is touched
                        return true
                    }
                }
            }
            // Reached for a DOWN that hit neither the location nor a marker, and for gestures with
            // no touched item.
            return waypointController?.handleTouch(event) == true
        }

        // The trim box gets the event first; if it does not consume it, the event falls through to
        // the overlay hit tests below.
        if (isTrimBoxActive()) {
            val bboxOverlay = tileMapActivity.getOverlayManager()?.getBboxOverlayOrNull()
            if (bboxOverlay != null) {
                if (bboxOverlay.onTouch(event, mapView)) return true
            }
        }

        // Overlays are hit tested in order: tracks, routes, search results, waypoint markers; the
        // first hit wins. A sheet is opened only on ACTION_DOWN, but every event of a hit is
        // consumed.
        val overlayManager = tileMapActivity.getOverlayManager()
        if (overlayManager != null) {
            // Tracks
            if (overlayManager.hasOverlay(3)) {
                val trackOverlay = overlayManager.getTrackOverlayOrNull()
                if (trackOverlay != null) {
                    if (trackOverlay.hitTest(event)) {
                        if (act == MotionEvent.ACTION_DOWN) {
                            val tId = trackOverlay.trackId
                            // A track id of -1 opens no sheet, but the event is still consumed.
                            if (tId != -1L) showTrackSheet(tId)
                        }
                        return true
                    }
                }
            }

            // Routes
            if (overlayManager.hasOverlay(10)) {
                val routeOverlay = overlayManager.getRouteOverlayOrNull()
                if (routeOverlay != null) {
                    if (routeOverlay.hitTest(event)) {
                        if (act == MotionEvent.ACTION_DOWN) {
                            val rId = routeOverlay.routeId
                            if (rId != -1L) showRouteDetails(rId)
                        }
                        return true
                    }
                }
            }

            // Search results overlay
            val searchResultsOverlay = overlayManager.getSearchResultsOverlayOrNull()
            if (searchResultsOverlay != null && searchResultsOverlay.enabled) {
                if (searchResultsOverlay.onTouchEvent(event)) {
                    val place = searchResultsOverlay.getSelectedPlace()
                    if (place != null && act == MotionEvent.ACTION_DOWN) {
                        showSearchResultSheet(place)
                    }
                    return true
                }
            }

            // Waypoint markers
            val waypointOverlay = overlayManager.getWaypointOverlayOrNull()
            if (waypointOverlay != null && waypointOverlay.enabled) {
                if (waypointOverlay.onTouchEvent(event)) {
                    if (act == MotionEvent.ACTION_DOWN) {
                        val clickedItem = waypointOverlay.getSelected()
                        if (clickedItem != null) {
                            // The sheet is opened for a different marker, or for the same one
                            // once its sheet is gone (a sheet that closes itself keeps selectedItem).
                            val shown = tileMapActivity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")
                            if (clickedItem != selectedItem || shown !is WaypointInfoFragment) showFeatureSheet(clickedItem.id)
                            selectedItem = clickedItem
                            mapView.invalidate()
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    /** Whether a route controller is active. */
    fun isRouteActive(): Boolean = routeController?.isActive == true

    /** Dismiss the bottom sheet if visible. Returns true if it was dismissed. */
    fun dismissBottomSheet(): Boolean {
        // Only a BottomSheetFragment under the sheet tag counts. Clearing selectedItem and
        // lastTapPoint here resets the marker selection together with the sheet.
        val fm = tileMapActivity.supportFragmentManager
        val currentFrag = fm.findFragmentByTag("bottom_sheet_frag")
        if (currentFrag != null && currentFrag is BottomSheetFragment<*>) {
            lastTapPoint = null
            selectedItem = null
            currentFrag.dismissSheet()
            mapView.reset2()

            return true
        }
        return false
    }

    /**
     * Short-circuit order matters. dismissBottomSheet runs only once more than 2000 ms have passed
     * since the last long press, so a sheet opened by that press survives the gesture that follows
     * it. Example: a long press at 10000 ms and this check at 11500 ms gives 1500, which is not
     * over 2000, so nothing is dismissed and false is returned. With the initial value of -1, the
     * difference always exceeds 2000.
     */
    private fun isLongPressPending() = (System.currentTimeMillis() - lastTapTime) > 2000 && dismissBottomSheet()

    /** Handle format chooser results for distance/trip units. */
    fun onNavigationResult(requestCode: Int, selected: ExpandableListDialogFragment.ListItem, intent: Intent?) {
        when (requestCode) {
            // 4565 sets distance units and 4566 sets trip units. CUSTOM maps to null units, and
            // every other format maps to a preset. The cast throws if the selected item is not a
            // FormatItem.
            4565 -> {
                waypointController?.let {
                    val format = (selected as WaypointController.FormatItem).format
                    val units = if (format == DistanceFormatter.Format.CUSTOM)
                        null else DistanceUnits.Preset(format)
                    it.setDistanceUnits(units)
                    it.refreshDisplay()
                }
            }

            4566 -> {
                waypointController?.let {
                    val format = (selected as WaypointController.FormatItem).format
                    val units = if (format == DistanceFormatter.Format.CUSTOM)
                        null else DistanceUnits.Preset(format)
                    it.setTripUnits(units)
                    it.refreshDisplay()
                }
            }
        }
    }

    /** Show the location sheet for the given location. */
    fun showLocationSheet(currentLocation: Location) {
        val frag: BottomSheetFragment<Location> = FeatureInfoFragment()
        frag.setItem(currentLocation)
        val f = showBottomSheet(frag)
        if (f != null && f is FeatureInfoFragment) {
            f.updateFeatureInfo(appContext, currentLocation)
        }
    }

    /** Show the GeoPoint sheet for the given point. */
    private fun showGeoPointSheet(point: GeoPoint) {
        val frag = FeatureInfoFragment2()
        val bundle = Bundle()
        bundle.putParcelable("gp", point)
        frag.arguments = bundle
        val f = showBottomSheet(frag)
        if (f != null && f is FeatureInfoFragment2) {
            f.showFeatureInfo(appContext, point)
        }
    }

    /** Show a save-route dialog. */
    fun showRouteSaveDialog(update: Boolean, route: Route) {
        WaypointRegistry.activeRoute = route
        val info = route.info

        val dlg = EnterNameDialog()
        val b = Bundle()
        b.putBoolean("store_with_on_finish_listener", true)
        b.putString(
            "title",
            appContext.getString(if (info.id == -1L) R.string.newRouteTitle else R.string.existingRouteTitle)
        )
        b.putString("name.sug", info.name)
        b.putLong("_id", info.id)
        // For an update, a negative button text is set and cnclbl is false. The action code is
        // 2312 for an update and 2311 otherwise.
        if (update) {
            b.putString(
                "bt.neg.txt",
                appContext.getString(R.string.negativeButtonText)
            )
            b.putBoolean("cnclbl", false)
        }
        b.putInt("action", if (update) 2312 else 2311)
        val xtraInfo = Bundle()
        xtraInfo.putLong("routeInfoId", info.id)
        b.putBundle("xtra", xtraInfo)
        dlg.arguments = b
        DialogHelper.showDialog(tileMapActivity, dlg)
    }

    /** Show track details sheet. */
    private fun showTrackSheet(trackId: Long) {
        val frag = TrackInfoFragment()
        val bundle = Bundle()
        bundle.putLong("trackId", trackId)
        frag.arguments = bundle
        val f = showBottomSheet(frag)
        if (f != null && f is TrackInfoFragment) {
            f.loadTrackInfo(appContext, trackId)
        }
    }

    /** Show route details bottom sheet. */
    fun showRouteDetails(routeId: Long) {
        val frag = RouteDetailsFragment()
        val bundle = Bundle()
        bundle.putLong("routeId", routeId)
        frag.arguments = bundle
        val f = showBottomSheet(frag)
        if (f != null && f is RouteDetailsFragment) {
            f.loadRouteInfo(appContext, routeId)
        }
    }

    /** Show search result sheet and move map to result. */
    fun showSearchResultSheet(searchResult: Place) {
        // The map is moved before the sheet is shown, also when an existing search result sheet is
        // reused.
        mapView.moveMap(searchResult.latitude, searchResult.longitude)
        val frag = SearchResultFragment()
        val bundle = Bundle()
        bundle.putParcelable("searchResult", searchResult)
        frag.arguments = bundle
        val f = showBottomSheet(frag)
        if (f != null && f is SearchResultFragment) {
            f.bindResult(appContext, searchResult)
        }
    }

    /** Show feature info sheet. */
    fun showFeatureSheet(id: Long) {
        val frag = WaypointInfoFragment()
        val bundle = Bundle()
        bundle.putLong("featureId", id)
        frag.arguments = bundle
        val f = showBottomSheet(frag)
        if (f != null && f is WaypointInfoFragment) {
            f.loadWaypoint(appContext, id)
        }
    }

    /**
     * Show the given bottom sheet fragment.
     * @return the already shown fragment if it is of the same class, else null.
     */
    private fun showBottomSheet(newFragment: BottomSheetFragment<*>): BottomSheetFragment<*>? {
        // Returns the fragment that is already shown only when it has the same class as
        // newFragment; newFragment is then dropped. A newly added fragment is not returned, so
        // callers only call their show method on a sheet that was already visible. A new sheet
        // gets its data from its arguments or setItem instead.
        try {
            val fm = tileMapActivity.supportFragmentManager
            val t = fm.beginTransaction()
            val currentFrag = fm.findFragmentByTag("bottom_sheet_frag")
            if (currentFrag != null) {
                // A sheet of a different class has its overlay detached and is removed, and the
                // new sheet is added, all in the same transaction. Any exception, such as commit()
                // throwing IllegalStateException after the activity state is saved, is logged and
                // null is returned.
                if (currentFrag.javaClass != newFragment.javaClass) {
                    tileMapActivity.refreshMapView()
                    if (currentFrag is BottomSheetFragment<*>) {
                        currentFrag.detachOverlay()
                    }
                    t.remove(currentFrag)
                    t.add(R.id.bottomSheetContainer, newFragment, "bottom_sheet_frag").commit()
                } else {
                    return currentFrag as BottomSheetFragment<*>
                }
            } else {
                tileMapActivity.refreshMapView()
                t.add(R.id.bottomSheetContainer, newFragment, "bottom_sheet_frag").commit()
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return null
    }

    /** Start route calculation. */
    fun startRouteCalc(startPoint: GeoPoint, endPoint: GeoPoint): Boolean {
        // Returns false before any tracking or fragment change is made.
        if (!canStartNavigation()) return false

        val trackingService = tileMapActivity.trackingService
        val stateFlags = trackingService?.stateFlags ?: 0

        // Locate me is stopped only while flag 4096 is set, and before stopByFlags and before the
        // route plan fragment is added.
        if (BitUtils.hasFlag(stateFlags, 4096) && trackingService != null) {
            trackingService.stopLocateMe()
        }

        trackingService?.stopByFlags()

        dismissBottomSheet()

        val fm = tileMapActivity.supportFragmentManager
        val frag = RoutePlanFragment()
        val args = Bundle()
        args.putParcelable("startPoint", startPoint)
        args.putParcelable("endPoint", endPoint)
        frag.arguments = args
        fm.beginTransaction()
            .add(R.id.mapFragmentContainer, frag, "frag_calc_route_on_map")
            .commit()
        return true
    }

    /** Start route creation. */
    fun startRouteCreation() {
        dismissBottomSheet()
        val controller = RouteController(tileMapActivity)
        controller.start()
        routeController = controller
    }

    /** Start the add-waypoint selection action mode. */
    fun startAddWaypointMode() {
        dismissBottomSheet()
        routeActionCallback = RouteActionCallback(tileMapActivity)
        // The callback is kept so preference changes can refresh it while the selection is shown.
        selectionActionMode = tileMapActivity.startSupportActionMode(routeActionCallback!!)
    }

    /** Start measuring on the map (overlay 26); returns the controller, or null without an overlay. */
    fun startMeasuring(): MeasureController? {
        dismissBottomSheet()
        measureController?.close()
        return MeasureController(tileMapActivity).also { it.start() }.takeIf { it.isActive }?.also { measureController = it }
    }

    /** Start the main action mode. */
    fun startMainActionMode() {
        dismissBottomSheet()
        mainActionMode = tileMapActivity.startSupportActionMode(MainActionModeCallback(tileMapActivity))
    }

    /**
     * Show the navigation sheet if navigation is active.
     * @return true if navigation was active.
     */
    fun showNavigationSheet(): Boolean {
        if (isNavigationRunning()) {
            val navFrag = tileMapActivity.supportFragmentManager
                .findFragmentByTag("frag_nav_on_map") as NavigationFragment?
            navFrag?.enableNavController()
            return true
        }
        return false
    }

    private fun isNavigationRunning(): Boolean {
        val stateFlags = tileMapActivity.trackingService?.stateFlags ?: 0
        return BitUtils.hasFlag(stateFlags, 2112)
    }

    /**
     * Hide the navigation sheet if navigation is active.
     * @return true if navigation was active.
     */
    fun hideNavigationSheet(): Boolean {
        if (isNavigationRunning()) {
            val navFrag = tileMapActivity.supportFragmentManager
                .findFragmentByTag("frag_nav_on_map") as NavigationFragment?
            navFrag?.disableNavController()
            return true
        }
        return false
    }

    /** Find the active route calculation fragment. */
    private fun findRouteCalcFragment(): RoutePlanFragment? {
        val fm = tileMapActivity.supportFragmentManager
        return fm.findFragmentByTag("frag_calc_route_on_map") as RoutePlanFragment?
    }

    /**
     * Dismiss route calculation panels.
     * @return true if they were dismissed.
     */
    fun dismissRouteCalc(): Boolean {
        val fm = tileMapActivity.supportFragmentManager
        val frag = fm.findFragmentByTag("frag_calc_route_on_map")
        if (frag != null) {
            // Each back press closes one panel; the fragment is removed only when no panel was
            // left to close.
            if ((frag as RoutePlanFragment).dismissPanels()) return true
            // No panel left to dismiss; remove the fragment.
            fm.beginTransaction().remove(frag).commit()
            return true
        }
        return false
    }

    /** Remove the navigation overlay and fragment. */
    fun dismissNavigationSheet() {
        val overlayManager = tileMapActivity.getOverlayManager()
        // Overlay 29 is removed only if present, so calling this without navigation shown has no
        // effect on the overlays.
        if (overlayManager != null && overlayManager.hasOverlay(29)) {
            overlayManager.removeOverlay(29)
        }
        val navFrag = tileMapActivity.supportFragmentManager.findFragmentByTag("frag_nav_on_map")
        navFrag?.let {
            tileMapActivity.supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /** Receive the selected items for the active route or waypoint controller. */
    override fun requestExport(
        itemType: ExportListener.ExportType,
        requestCode: Int,
        vararg selectedIDs: Long
    ) {
        when (requestCode) {
            // Only the first selected waypoint is appended to the active route; an empty result is
            // ignored.
            24 -> {
                routeController?.let { controller ->
                    if (controller.isActive) {
                        val waypoints = WaypointRepository.getInstance(appContext).getWaypointsByIds(selectedIDs)
                        if (!waypoints.isNullOrEmpty()) {
                            controller.addWaypoint(waypoints.first())
                        }
                    }
                }
            }

            // The position change needs an active waypoint controller and at least one waypoint
            // found for the ids.
            2318 -> {
                // Use the first selected waypoint as position while waypoint editing is active.
                waypointController?.let { controller ->
                    if (controller.isActive) {
                        val waypoints = WaypointRepository.getInstance(appContext).getWaypointsByIds(selectedIDs)
                        if (!waypoints.isNullOrEmpty()) {
                            controller.setPosition(waypoints.first().geoPoint)
                        }
                    }
                }
            }
        }
    }

    /** Show the navigation overlay on the map and add the navigation fragment. */
    fun showNavigationOverlay() {
        val overlayManager = tileMapActivity.getOverlayManager()
        if (overlayManager != null) {
            val routeMO = tileMapActivity.trackingService?.navRoute
            if (routeMO != null) {
                // The map zooms to the route only when overlay 29 is not yet present or shows a
                // different route, so repeated calls with the same route do not re-zoom.
                if (!overlayManager.hasOverlay(29)) {
                    (tileMapActivity.getOverlayManager()?.getOverlay(29) as NavigableRouteOverlay?)
                        ?.route = routeMO
                    notifyRouteState(routeMO)
                } else {
                    // The cast throws if overlay 29 is not a NavigableRouteOverlay.
                    val overlay = tileMapActivity.getOverlayManager()?.getOverlay(29) as NavigableRouteOverlay
                    if (overlay.route != routeMO) {
                        overlay.route = routeMO
                        notifyRouteState(routeMO)
                    }
                }
            }
        }

        val fm = tileMapActivity.supportFragmentManager
        val navFrag = fm.findFragmentByTag("frag_nav_on_map")
        // Reusing the fragment found by tag keeps a single navigation fragment. The reference is
        // cached for updateNavigationInfo.
        if (navFrag == null) {
            navigationFragment = NavigationFragment()
            fm.beginTransaction().add(R.id.mapFragmentContainer, navigationFragment!!, "frag_nav_on_map").commit()
        } else {
            navigationFragment = navFrag as NavigationFragment
        }
    }

    /** Zoom the map to the extent of the given route. */
    private fun notifyRouteState(routeModel: RouteModel) {
        tileMapActivity.zoomToLayerExtent(routeModel.bbox)
    }

    /** Whether any action mode or controller is active. */
    fun hasActiveMode(): Boolean = isSelectionActive() || isRouteActive() || isWaypointEditing() || isTrimBoxActive()

    /** Whether the main action mode is active. */
    fun hasMainActionMode(): Boolean = mainActionMode != null

    /** Start editing the given route. */
    fun showRouteEdit(routeId: Long) {
        dismissBottomSheet()
        val controller = RouteController(tileMapActivity, routeId)
        controller.start()
        routeController = controller
    }

    /** Finish and clean up trim action mode. */
    fun dismissTrimMode() {
        // Nothing happens when trim mode is not active.
        trimActionMode?.also {
            it.finish()
            trimActionMode = null
        }
    }

    /** Selects the waypoint with this id as a tap on its marker does: its sheet opens. */
    fun selectWaypoint(id: Long) = showFeatureSheet(id)

    /** Forgets the selected and the touched marker. */
    fun resetSelection() {
        selectedItem = null
        touchedItem = null
        mapView.invalidate()
    }

    /** Forgets the last tap and long press, so the next gesture starts afresh. */
    fun resetState() {
        lastTapTime = -1L
        lastTapPoint = null
        touchedItem = null
    }

    /**
     * Whether the location-sync button may say that the map follows the location: not while the
     * add-waypoint mode shows the map centre in its own title.
     */
    fun isFollowTextEnabled(): Boolean = !isSelectionActive()

    /** Whether the location-sync button may say that the map is moved freely (as for following). */
    fun isFreeTextEnabled(): Boolean = !isSelectionActive()

    companion object
}
