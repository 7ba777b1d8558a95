/*
 * Keeps the overlays drawn on an AtlasMapView and addresses each one by a fixed integer id, which
 * getOverlayId derives from the overlay's exact class. getOrCreateOverlay builds an overlay lazily
 * from shared preferences and resources, caches it in the matching field (or, for ids 27 and 30,
 * in the optional MapViewModel) and adds it to the map view; removeOverlay detaches it and clears
 * the cache again. refreshOverlays, saveState, restoreState and getSelectableOverlays walk the map
 * view's two overlay lists through the same ids. Preference changes, tracking-service flags,
 * location fixes and export callbacks are routed only to overlays that already exist. The
 * preference listener is registered at construction and, together with the repository and
 * track-database listeners, is undone only by release().
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import layers.AuxiliaryOverlay
import layers.BaseLabelView
import layers.BboxOverlay
import layers.CircleOverlay
import layers.CompassValueView
import layers.DistanceRenderer
import layers.LocationOverlay
import layers.MarkerOverlay
import layers.MeasureOverlay
import app.overlay.Overlay
import layers.PointOverlay
import layers.ScaleBarOverlay
import layers.ScaleOverlay
import app.overlay.SearchResultsOverlay
import layers.SurfaceImageOverlay
import layers.TrackOverlay
import app.overlay.WaypointLabelOverlay
import model.GeoPoint
import model.LocationUpdate
import navigation.NavState
import app.navigation.NavigableRouteOverlay
import app.geo.BitUtils
import app.geo.Logger
import waypoints.TrackDatabase
import waypoints.WaypointRepository

/**
 * Handles the overlays of a map view.
 */
class MapOverlayManager(
    ctx: Context,
    mapView: AtlasMapView,
    private val layerHolder: MapViewModel? = null
) : ExportListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The map view that every overlay built in getOrCreateOverlay is added to, and that
     * removeOverlay detaches from; redraws go through its reset2() and refresh() calls.
     */
    private val mv = mapView
    /**
     * Overlays and the repository and database singletons receive this application context, which
     * lives as long as the process, rather than the context passed to the constructor.
     */
    private val appContext = ctx.applicationContext
    /**
     * Default shared preferences are the source of all overlay styling at creation time, and this
     * object listens to them for later changes (see the init block and onSharedPreferenceChanged).
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * Each nullable field below caches the single instance of one overlay id: it is null until
     * getOrCreateOverlay builds that id, and removeOverlay resets it to null. Here id 26 holds a
     * PathAreaEditOverlay.
     */
    private var gpsOverlay: PathAreaEditOverlay? = null
    /**
     * Id 28 holds a SearchResultsOverlay; getSearchResultsOverlayOrNull hands out this field.
     */
    private var compassOverlay: SearchResultsOverlay? = null
    private var scaleBarOverlay: ScaleBarOverlay? = null
    private var scaleOverlay: ScaleOverlay? = null
    private var waypointOverlay: WaypointLabelOverlay? = null
    private var trackOverlay: TrackOverlay? = null
    /**
     * Id 5 holds either a LiveTrackOverlay or a LiveTrackLineOverlay, chosen by
     * pref_live_track_style_type_bc; updateLiveTrackStyle swaps one for the other when that
     * preference no longer matches.
     */
    private var liveTrackOverlay: BaseLocationListener? = null
    private var locationOverlay: LocationOverlay? = null
    /**
     * Id 7 holds a DistanceRenderer; onTrackingServiceUpdate sets its target and updateLocation
     * feeds it fixes.
     */
    private var gotoOverlay: DistanceRenderer? = null
    private var routeOverlay: RouteOverlay? = null
    private var navigationOverlay: NavigableRouteOverlay? = null
    private var circleOverlay: CircleOverlay? = null
    private var gridOverlay: GridOverlay? = null
    private var surfaceImageOverlay: SurfaceImageOverlay? = null
    private var crosshairOverlay: CrosshairOverlay? = null
    private var centerCoordsOverlay: BaseLabelView? = null
    private var measureOverlay: MeasureOverlay? = null
    private var bboxOverlay: BboxOverlay? = null
    private var markerOverlay: MarkerOverlay? = null
    /**
     * Id 9 holds a RouteEditOverlay. Id 9 is in alwaysKeptIds, so refreshOverlays never removes
     * it.
     */
    private var routeLineOverlay: RouteEditOverlay? = null
    private var auxiliaryOverlay: AuxiliaryOverlay? = null
    private var pointOverlay: PointOverlay? = null

    /**
     * These flags make registerSettingsListener and registerTrackListener add this instance at
     * most once, and let release() remove it only from the sources it was actually added to.
     */
    private var isSettingsListenerRegistered = false
    private var isTrackListenerRegistered = false

    init {
        // Stays registered for the lifetime of the object; release() is the only place that
        // unregisters it. Android's SharedPreferences keeps its listeners weakly, so this object
        // must stay referenced elsewhere for changes to arrive.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Returns the route overlay without creating it.
     */
    fun getRouteOverlayOrNull(): RouteOverlay? = routeOverlay

    /**
     * Like getRouteOverlayOrNull, each of these accessors only reads a cached field. None of them
     * creates an overlay, so callers get null until the matching id has been built.
     */
    fun getLocationOverlayOrNull(): LocationOverlay? = locationOverlay

    fun getMarkerOverlayOrNull(): MarkerOverlay? = markerOverlay

    /**
     * Returns the overlay for id 28, which is kept in the compassOverlay field.
     */
    fun getSearchResultsOverlayOrNull(): SearchResultsOverlay? = compassOverlay

    fun getTrackOverlayOrNull(): TrackOverlay? = trackOverlay

    fun getBboxOverlayOrNull(): BboxOverlay? = bboxOverlay

    fun getWaypointOverlayOrNull(): WaypointLabelOverlay? = waypointOverlay

    /**
     * Called when the track overlay (id 3) is first created. It adds this instance to the
     * TrackDatabase singleton once; the flag stops the listener from being added again if the
     * overlay is removed and rebuilt.
     */
    private fun registerTrackListener() {
        if (!isTrackListenerRegistered) {
            TrackDatabase.getInstance(appContext).addListener(this)
            isTrackListenerRegistered = true
        }
    }

    /**
     * Called when the waypoint overlay (id 2) is first created. It adds this instance to the
     * WaypointRepository singleton once, and release() removes it again.
     */
    private fun registerSettingsListener() {
        if (!isSettingsListenerRegistered) {
            WaypointRepository.getInstance(appContext).addListener(this)
            isSettingsListenerRegistered = true
        }
    }

    /**
     * Does nothing when no live track overlay exists. Called from getOrCreateOverlay(5) for an
     * existing overlay, and when pref_live_track_style_type_bc changes.
     */
    private fun updateLiveTrackStyle() {
        val c0 = liveTrackOverlay ?: return
        val useBitmapChain = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val res = appContext.resources

        // Type mismatch? Swap to the new style explicitly.
        val mismatch = (!useBitmapChain && c0 is LiveTrackLineOverlay) ||
                (useBitmapChain && c0 is LiveTrackOverlay)

        // Example: the preference is true (bitmap chain) but the current overlay is a
        // LiveTrackOverlay, so it is a mismatch. The old overlay is taken off the map and
        // recycled, and a LiveTrackLineOverlay built by createLiveTrackStyle takes its place. When
        // the class already matches, the overlay and everything it holds are kept.
        if (mismatch) {
            // The old overlay is detached and recycled before the replacement is added, so the map
            // never holds both live track overlays at once.
            mv.removeOverlay(c0)
            c0.recycle()
            val newStyle = createLiveTrackStyle(res)
            // The field points at the replacement before it is added, so hasOverlay(5),
            // updateLocation and the preference handlers all reach the new instance.
            liveTrackOverlay = newStyle
            mv.addViewOverlay(newStyle)
        }
    }

    /**
     * Builds a live track overlay from the current preferences. When pref_live_track_style_type_bc
     * is true it is a LiveTrackLineOverlay sized by the display density; otherwise it is a
     * LiveTrackOverlay using the configured line width. Both use the colour preference, which
     * defaults to R.color.liveTrack. The caller adds the result to the map and stores it.
     */
    private fun createLiveTrackStyle(resources: Resources): BaseLocationListener {
        val useBitmapChain = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val color = prefs.getInt(
            "pref_live_track_style_color", ContextCompat.getColor(appContext, R.color.liveTrack)
        )
        return if (useBitmapChain) {
            LiveTrackLineOverlay(
                appContext,
                color,
                resources.displayMetrics.density,
                MapIcons.MapIconType.TrackStart
            )
        } else {
            val lineWidth = PrefDefaults.getLiveTrackLineWidth(appContext, prefs)
            LiveTrackOverlay(appContext, color, lineWidth, MapIcons.MapIconType.TrackStart).apply {
                // Only this branch applies the show-start-icon preference at creation. Later
                // changes to that preference are passed to either type by
                // onSharedPreferenceChanged.
                setVisible(prefs.getBoolean("pref_live_track_style_show_start_icon", true))
            }
        }
    }

    /** Key used to scope overlay state in onSaveInstanceState / onRestoreInstanceState. */
    private fun layerPrefKey(overlayId: Int): String = "layer$overlayId"

    /**
     * Reads a text-size preference by [prefKey] and maps "small", "normal" or "large" to a dimension.
     *
     * @param defaultValue the value to assume when the preference hasn't been set yet.
     */
    private fun readTextSize(prefKey: String, defaultValue: String = "normal"): Float {
        // Any stored value other than "small" or "large" falls through to else. So "normal", an
        // unknown string, or an unset key with the default "normal" all give R.dimen.textNormal.
        val res = appContext.resources
        return when (prefs.getString(prefKey, defaultValue)) {
            "small" -> res.getDimension(R.dimen.textSmall)
            "large" -> res.getDimension(R.dimen.textLarge)
            else -> res.getDimension(R.dimen.textNormal)
        }
    }

    /**
     * Overlays whose id is in alwaysKeptIds (1, 11, 9) are not offered to the user. A class with
     * no id maps to -1, which is not in that list, so it counts as selectable.
     */
    private fun isSelectableOverlay(overlay: Overlay): Boolean =
        getOverlayId(overlay.javaClass) !in alwaysKeptIds

    /**
     * Sets the next route point on the route overlay if it is enabled.
     *
     * @param newRoutePoint the new point.
     */
    fun updateRoutePoint(newRoutePoint: GeoPoint) {
        // A missing or disabled route overlay ignores the point. Nothing is created here, unlike
        // onTrackingServiceUpdate, which may build the route overlay through getOverlay(10).
        val ro = routeOverlay
        if (ro != null && ro.isEnabled) {
            ro.nextRoutePoint = newRoutePoint
        }
    }

    /**
     * Remove the overlay with the given id from the map.
     *
     */
    fun removeOverlay(overlayId: Int) {
        // Each branch detaches the cached overlay of its id, calls recycle() where the branch does
        // so, and clears the cache. mv.reset2() runs at the end only if mv.removeOverlay reported
        // a removal. An id with no branch, such as -1, does nothing.
        var removed = false
        when (overlayId) {
            1 -> {
                // The let block ends in an assignment, so it yields Unit and never null. The ?:
                // return therefore fires only when the overlay was never created, which leaves the
                // method early and skips reset2.
                scaleOverlay?.let { o ->
                    o.isEnabled = false
                    removed = mv.removeOverlay(o)
                    scaleOverlay = null
                } ?: return
            }

            2 -> {
                waypointOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    o.recycle()
                    waypointOverlay = null
                } ?: return
            }

            3 -> {
                trackOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    o.recycle()
                    trackOverlay = null
                } ?: return
            }

            5 -> {
                // apply returns the overlay itself, so here too the ?: return fires only when the
                // field was null.
                liveTrackOverlay?.apply {
                    removed = mv.removeOverlay(this)
                    recycle()
                    liveTrackOverlay = null
                } ?: return
            }

            6 -> {
                locationOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    o.recycle()
                    locationOverlay = null
                } ?: return
            }

            7 -> {
                gotoOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    gotoOverlay = null
                }
            }

            14 -> {
                measureOverlay?.let { x ->
                    removed = mv.removeOverlay(x)
                    measureOverlay = null
                } ?: return
            }

            15 -> {
                bboxOverlay?.let { x ->
                    removed = mv.removeOverlay(x)
                    bboxOverlay = null
                } ?: return
            }

            9 -> {
                routeLineOverlay?.let { x ->
                    removed = mv.removeOverlay(x)
                    x.recycle()
                    routeLineOverlay = null
                } ?: return
            }

            10 -> {
                routeOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    routeOverlay = null
                } ?: return
            }

            104 -> {
                circleOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    circleOverlay = null
                } ?: return
            }

            12 -> {
                gridOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    gridOverlay = null
                } ?: return
            }

            24 -> {
                markerOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    markerOverlay = null
                } ?: return
            }

            25 -> {
                pointOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    pointOverlay = null
                } ?: return
            }

            26 -> {
                gpsOverlay?.apply {
                    removed = mv.removeOverlay(this)
                    recycle()
                    gpsOverlay = null
                } ?: return
            }

            // Ids 27 and 30 keep their overlay in layerHolder (engine and controller) instead of a
            // field here. With no holder nothing happens. The inner return leaves removeOverlay
            // when the holder's slot is empty, because let is inline.
            27 -> {
                layerHolder?.let { holder ->
                    val o = holder.engine ?: return
                    removed = mv.removeOverlay(o)
                    holder.engine = null
                }
            }

            28 -> {
                compassOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    compassOverlay = null
                } ?: return
            }

            29 -> {
                navigationOverlay?.apply {
                    removed = mv.removeOverlay(this)
                    recycle()
                    navigationOverlay = null
                } ?: return
            }

            30 -> {
                layerHolder?.let { holder ->
                    val o = holder.controller ?: return
                    removed = mv.removeOverlay(o)
                    holder.controller = null
                }
            }

            101 -> {
                surfaceImageOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    o.recycle()
                    surfaceImageOverlay = null
                } ?: return
            }

            102 -> {
                crosshairOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    crosshairOverlay = null
                }
            }

            103 -> {
                centerCoordsOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    centerCoordsOverlay = null
                }
            }

            11 -> {
                scaleBarOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                    scaleBarOverlay = null
                } ?: return
            }

            // The field is cleared whether or not an overlay was present, and removed is set only
            // when one was detached.
            105 -> {
                auxiliaryOverlay?.let { o ->
                    removed = mv.removeOverlay(o)
                }
                auxiliaryOverlay = null
            }
        }
        // removed is true only when the map view confirmed a removal, so skipped or failed
        // removals cause no redraw.
        if (removed) {
            mv.reset2()
        }
    }

    /**
     * Restore the overlay states from the bundle.
     *
     */
    fun restoreState(ctx: Context, savedInstanceState: Bundle) {
        // The ids come from the "overlays" list written by saveState. A bundle without that list
        // restores nothing from it, but overlays the layer holder already held are still re-added
        // below.
        val ints = savedInstanceState.getIntegerArrayList("overlays")
        // Captured before the loop, because getOverlay(27) or getOverlay(30) inside the loop may
        // fill an empty holder slot and add that overlay itself. Only overlays present beforehand
        // are re-added after the loop.
        val heldEngine = layerHolder?.engine
        val heldController = layerHolder?.controller
        // Each id is fetched or built through getOverlay, so restoring also puts the overlay back
        // on the map. It then reads its own state under the key "layer<id>", for example "layer3"
        // for tracks.
        ints?.forEach { overlayId ->
            getOverlay(overlayId)?.let { o ->
                val prefKey = layerPrefKey(overlayId)
                o.onRestoreInstanceState(ctx, savedInstanceState, prefKey)
                // The track overlay restores only its track ids. The tracks themselves are
                // reloaded from TrackDatabase and coloured by position, so indexes 0 and 4 both
                // get the pref_track_style_color preference, because 4 % 4 is 0.
                if (o is TrackOverlay) {
                    val trackIds = o.trackIds
                    if (trackIds != null) {
                        val tdb = TrackDatabase.getInstance(ctx)
                        trackIds.forEachIndexed { index, l ->
                            if (l != -1L) {
                                tdb.getTrack(l)?.let { trackWp ->
                                    o.addWaypoint(trackWp, getTrackColor(prefs, ctx, index))
                                }
                            }
                        }
                    }
                }
            }
        }
        // re-add the overlays the layer holder already held before the restore
        heldEngine?.let { mv.addOverlayAt(it, AtlasMapView.OverlayPosition.GROUND) }
        heldController?.let { mv.addOverlayAt(it, AtlasMapView.OverlayPosition.GROUND) }
    }

    /**
     * Collects overlays from the map-overlay and view-overlay lists, lets each one write its state
     * under "layer<id>", and stores the ids under "overlays" for restoreState. Overlays whose
     * class has no id (-1) are skipped.
     */
    fun saveState(outState: Bundle) {
        val mapOverlays = mv.mapOverlays
        val overlays = mv.viewOverlays

        val allOverlays = ArrayList<Overlay>()
        allOverlays.addAll(mapOverlays)
        allOverlays.addAll(overlays)

        //Save all available MapOverlays IDs
        val overlayIds = arrayListOf<Int>()

        // Ids are saved in the order of the map view's lists, map overlays first, and restoreState
        // rebuilds them in that order. getOverlayId matches exact classes, so a subclass of a
        // listed overlay gets -1 and is not saved.
        for (idx in allOverlays.indices) {
            val o = allOverlays[idx]
            // Scale and circle overlays are not saved. The surface image overlay is not saved
            // either, so it is not restored.
            if (o.javaClass == ScaleOverlay::class.java || o.javaClass == CircleOverlay::class.java) {
                continue
            } else if (o.javaClass == SurfaceImageOverlay::class.java) {
                continue
            }

            val overlayId = getOverlayId(o.javaClass)
            if (overlayId != -1) {
                o.onSaveInstanceState(outState, layerPrefKey(overlayId))
                overlayIds.add(overlayId)
            }
        }
        outState.putIntegerArrayList("overlays", overlayIds)
    }

    /**
     * Enables/disables the given overlay.
     *
     * @param overlay the overlay.
     * @param enabled enable/disable.
     * @return 'true' if the overlay was removed from the map.
     */
    fun setOverlayEnabled(overlay: Overlay?, enabled: Boolean): Boolean {
        // A null overlay is a no-op that returns false.
        if (overlay == null) {
            return false
        }

        //a disabled surface image overlay is removed from the map
        if (!enabled) {
            val id = getOverlayId(overlay.javaClass)
            // Enabling id 101, or disabling any other id, falls through to the flag change below.
            // That path always calls mv.reset2() and returns false.
            if (id == 101) {
                removeOverlay(id)
                return true
            }
        }

        overlay.isEnabled = enabled
        mv.reset2()
        return false
    }

    /**
     * Called when the location overlay should be updated
     *
     * @param updateFlags flags indicating what's going on. see [TrackingService]
     */
    fun onTrackingServiceUpdate(tsb: TrackingService.TrackingBinder?, updateFlags: Int, changedFlags: Int) {
        // Three flag groups are handled in turn: 128/256/2 for the live track, 512/16 for the goto
        // overlay, and 1024/32 for the route. Each group either builds or updates its overlay, or
        // removes or clears it. Several getOverlay calls are made only for their side effect of
        // creating and adding the overlay; their return value is ignored.
        if (BitUtils.hasFlag(updateFlags, 128)) {
            //make sure we have the live track overlay
            // The dot-chain style (LiveTrackLineOverlay) loads no stored track.
            val lto = getOverlay(5) as? LiveTrackOverlay
            lto?.loadTrackAsync()

            //make sure we have a LocationOverlay
            getOverlay(6)
        } else if (BitUtils.hasFlag(updateFlags, 256)) {
            // The dot-chain style (LiveTrackLineOverlay) loads no stored track.
            val lto = getOverlay(5) as? LiveTrackOverlay
            lto?.updateForTrackPaused()
        } else if (!BitUtils.hasFlag(updateFlags, 2) && hasOverlay(5)) {
            removeOverlay(5)
        }

        // Flag 512 updates the goto overlay from the tracking binder, and both the target location
        // and the route name are needed for that. A null binder skips the whole group.
        if (BitUtils.hasFlag(updateFlags, 512)) {
            tsb?.let {
                try {
                    val target = it.targetLocation
                    val wpName = it.routeName
                    if (target != null && wpName != null) {
                        // The as cast holds because id 7 is only ever created as a
                        // DistanceRenderer.
                        val gtw = getOverlay(7) as DistanceRenderer
                        gtw.updateTarget(target, wpName)
                    }

                    // The location overlay is ensured whenever flag 512 is handled, even when no
                    // target is available yet.
                    getOverlay(6)

                } catch (e: RemoteException) {
                    Logger.e(e)
                }
            }
        } else if (!BitUtils.hasFlag(updateFlags, 16) && hasOverlay(7)) {
            removeOverlay(7)
        }

        // Flag 1024 builds the route overlay if needed and passes it the binder's target point. A
        // null point leaves the current next point as it is.
        if (BitUtils.hasFlag(updateFlags, 1024)) {
            tsb?.let {
                try {
                    val trp = it.targetPoint
                    if (trp != null) {
                        val ro = getOverlay(10) as RouteOverlay?
                        ro?.nextRoutePoint = trp
                    }
                } catch (e: RemoteException) {
                    Logger.e(e)
                }
            }

        } else if (!BitUtils.hasFlag(updateFlags, 32) && hasOverlay(10)) {
            // Without 1024 or 32, an existing route overlay is kept on the map, but its next route
            // point is cleared.
            val ro = getOverlay(10) as RouteOverlay
            ro.nextRoutePoint = null
        }

        // Flag 4096 only ensures that the location overlay exists.
        if (BitUtils.hasFlag(updateFlags, 4096)) {
            getOverlay(6)
        }

        // updateFlags of 0 keeps the location overlay but clears its update info. Through the
        // branches above, the same 0 also removes the live track and goto overlays and clears the
        // route's next point.
        if (updateFlags == 0) {
            val lo = locationOverlay
            lo?.locationUpdate = null
        }

    }

    /**
     * Adds the waypoints with the given IDs to the waypoint overlay.
     *
     * @param ids The IDs of the affected content.
     */
    override fun onExportStarted(type: ExportListener.ExportType, ids: LongArray) {
        // For waypoint exports, each id is passed to addWaypointById, which does nothing if the
        // waypoint overlay isn't built or the repository can't find the id. An empty id array
        // skips the redraw. Other export types are ignored.
        when (type) {
            ExportListener.ExportType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    for (wpId in ids) {
                        addWaypointById(appContext, wpId)
                    }
                    mv.reset2()
                }
            }

            else -> {}
        }
    }

    /**
     * Undoes what onExportStarted added, by id. Track ids go to the track overlay if it exists.
     * Unlike onExportStarted, no redraw is requested here.
     */
    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {
        when (type) {
            ExportListener.ExportType.WAYPOINT -> if (ids.isNotEmpty()) removeWaypoints(ids.toList())
            ExportListener.ExportType.TRACK -> trackOverlay?.removeTracks(ids)
            else -> {}
        }
    }

    /**
     * Goes through the current overlays and removes or leaves them depending on the flags.
     *
     * @param requestedActions The requested actions - expected to be a combination of TrackingService actions flags
     */
    @Synchronized
    fun refreshOverlays(requestedActions: Int) {
        // Builds the set of ids to keep from the requested action flags, adds alwaysKeptIds, and
        // removes every overlay on the map whose id is not in the set. Example: if only the 130
        // check passes, ids 5 and 6 plus 1, 11 and 9 are kept, and a grid overlay (12) on the map
        // is removed.
        val keepOverlayIds = mutableSetOf<Int>()
        // 528, 130 and 1056 are the sums 512+16, 128+2 and 1024+32 of the flag pairs that
        // onTrackingServiceUpdate tests for the goto, live track and route overlays. Each pair
        // also keeps the location overlay (6).
        if (BitUtils.hasFlag(requestedActions, 528)) {
            keepOverlayIds.add(7)
            keepOverlayIds.add(6)
        }
        if (BitUtils.hasFlag(requestedActions, 130)) {
            keepOverlayIds.add(5)
            keepOverlayIds.add(6)
        }
        if (BitUtils.hasFlag(requestedActions, 1056)) {
            keepOverlayIds.add(10)
            keepOverlayIds.add(6)
        }

        // Keep the overlays that always stay on the map.
        keepOverlayIds.addAll(alwaysKeptIds)

        // The overlays are copied into a local list, so the loop walks a fixed snapshot while
        // removeOverlay detaches overlays from the same map view.
        val allOl = ArrayList<Overlay>()
        allOl.addAll(mv.mapOverlays)
        allOl.addAll(mv.viewOverlays)

        var removed = false
        allOl.forEach { overlay ->
            val id = getOverlayId(overlay.javaClass)
            // A class without an id gives -1, which is never in the keep set. removeOverlay(-1)
            // then matches no branch, but removed is still set to true. removeOverlay already
            // redraws after each real removal, and the reset2 below runs once more at the end.
            if (!keepOverlayIds.contains(id)) {
                removeOverlay(id)
                removed = true
            }
        }

        if (removed) {
            mv.reset2()
        }

    }

    /**
     * Returns the title for the overlay. If none is found a generic title is returned.
     *
     * @param o The required overlay.
     * @return The title of the given overlay.
     */
    fun getOverlayTitle(ctx: Context, o: Overlay?): String {
        // An overlay's own getName takes priority. Only unnamed overlays fall back to the per-id
        // titles below, and a null overlay, or an id without a title, gets the generic
        // unknown-overlay string.
        if (o == null) return CoordStringFormatter.formatString(ctx, R.string.unknownOverlay)

        val name = o.getName(ctx)
        if (name != null) return name

        val title = when (getOverlayId(o.javaClass)) {
            // The cast matches because getOverlayId returns 2 only for exactly this class.
            2 -> ctx.getString(R.string.waypoints) + " (" + (o as WaypointLabelOverlay).size() + ")"
            3 -> {
                val tracksOverlay = o as TrackOverlay
                val trkPointCnt = tracksOverlay.pointCount
                val segmentCnt = tracksOverlay.segmentCount

                //empty track?
                if (trkPointCnt <= 1 && segmentCnt <= 1) {
                    ctx.getString(R.string.emptyTrack)
                } else {
                    val resources = ctx.resources
                    val sb = StringBuilder(ctx.getString(R.string.overlay_track_name))
                    sb.append(" (")
                    sb.append(resources.getQuantityString(R.plurals.pointsQTY, trkPointCnt, trkPointCnt))
                    if (segmentCnt > 1) {
                        sb.append(", ")
                        sb.append(resources.getQuantityString(R.plurals.segmentsQTY, segmentCnt, segmentCnt))
                    }
                    sb.append(")")
                    sb.toString()
                }
            }

            5 -> ctx.getString(R.string.overlay_live_track_name)
            6 -> ctx.getString(R.string.location)
            7 -> ctx.getString(R.string.currentTargetLocation)
            9, 10 -> ctx.getString(R.string.overlay_route_name)
            12 -> ctx.getString(R.string.grid_overlay_title)
            24, 25 -> ctx.getString(R.string.markers)
            15 -> "BBox"

            101 -> "Surface Image"
            103 -> "Center Coords"
            else -> CoordStringFormatter.formatString(ctx, R.string.unknownOverlay)
        }
        return title
    }

    /**
     * Returns the 'main' overlay for the given overlay id.
     *
     * @param overlayId The ID for the requested overlay.
     * @return The (new) overlay.
     */
    fun getOverlay(overlayId: Int): Overlay? {
        // Passing null fills the vararg with one null element, so params has size 1 but holds no
        // Float. Id 104 therefore falls back to its default radius.
        return getOrCreateOverlay(overlayId, null)
    }

    /**
     * Returns the 'main' overlay for the given overlay id. If there is no 'main' already one will be created.
     *
     * @param overlayId The ID for the requested overlay.
     * @param params    Optional params (for supported overlays) overlays.
     * @return The main overlay for the given ID or `null` if it could not be created.
     */
    @Synchronized
    fun getOrCreateOverlay(overlayId: Int, vararg params: Any?): Overlay? {
        // Each branch creates its overlay only when the cache is empty, adds it to the map view in
        // the way chosen for that id (addOverlay, addViewOverlay, or addOverlayAt with GROUND or
        // TOPMOST), and returns the cached instance. Repeated calls return the same object without
        // adding it again, apart from id 9. Unknown ids give null. Both this method and
        // refreshOverlays are synchronized on this instance, so creation and cleanup never
        // interleave.
        val r = appContext.resources
        when (overlayId) {
            1 -> {
                if (scaleOverlay == null) {
                    val textSize = r.getDimension(R.dimen.scaleoverlay_text_size)
                    val textColor = ContextCompat.getColor(appContext, R.color.scaleText)
                    val lineWidth = r.getDimension(R.dimen.lineWidth)
                    val slineColor = Color.parseColor("#88ffffff")
                    ScaleOverlay(appContext, textSize, textColor, lineWidth, slineColor).also { o ->
                        scaleOverlay = o
                        mv.addOverlay(o)
                        // Of all the ids, only the scale overlay triggers mv.reset2() right after
                        // being created.
                        mv.reset2()
                    }
                }
                return scaleOverlay
            }
            26 -> {
                if (gpsOverlay == null) {
                    // The overlay is constructed with null as its second argument and then given a
                    // callback that exposes mv.
                    gpsOverlay = PathAreaEditOverlay(appContext, null).also { o ->
                        // The edit commands reach the map view through the callback.
                        o.callback = object : MapCallback {
                            override fun getOverlay(): AtlasMapView = mv
                            // This setter has an empty body, so any download listener the overlay
                            // hands over is not kept.
                            override fun setDownloadListener(shapeDownloadListener: model.Shape.DownloadListener) {}
                        }
                        mv.addViewOverlay(o)
                    }
                }
                return gpsOverlay
            }

            2 -> {
                if (waypointOverlay == null) {
                    // The waypoint text-size preference is used as the bubble offset. Later
                    // changes to wp.textsize reach the overlay through setBubbleOffset.
                    val bubbleOffset = readTextSize("wp.textsize", "normal")
                    waypointOverlay = WaypointLabelOverlay(appContext, bubbleOffset).also { o ->
                        val labelConfig = WaypointLabelOverlay.LabelConfig().apply {
                            // These defaults (coords true, bearing and distance false) are the
                            // same as in onSharedPreferenceChanged, so a preference that was never
                            // written shows the same labels before and after a change event.
                            setCoords(prefs.getBoolean("wp.coords", true))
                            setBearing(prefs.getBoolean("wp.bear", false))
                            setDistance(prefs.getBoolean("wp.dist", false))
                        }
                        o.setLabelConfig(labelConfig)

                        o.showLabels = prefs.getBoolean("wp.show_name", true)
                        o.setScale(PrefDefaults.getWaypointScale(prefs))
                        o.style = WaypointLabelOverlay.LabelStyle.Focused

                        mv.addViewOverlay(o)
                        // The repository listener is added only once the waypoint overlay exists.
                        registerSettingsListener()
                    }
                }
                return waypointOverlay
            }

            3 -> {
                if (trackOverlay == null) {
                    val color = prefs.getInt("pref_track_style_color", ContextCompat.getColor(appContext, R.color.track))
                    val lineWidth = PrefDefaults.getTrackLineWidth(appContext, prefs)
                    trackOverlay = TrackOverlay(
                        appContext, MapIcons.MapIconType.TrackStart, MapIcons.MapIconType.TrackEnd, color, lineWidth
                    ).apply {
                        showStartIcon = prefs.getBoolean("pref_track_style_show_start_icon", true)
                        showEndIcon = prefs.getBoolean("pref_track_style_show_end_icon", true)

                        mv.addViewOverlay(this)
                        // Registering the track listener is tied to creating the track overlay.
                        registerTrackListener()
                    }
                }
                return trackOverlay
            }

            5 -> {
                // An existing live track overlay is checked against the style preference on each
                // call, so getOverlay(5) may return a different instance from the previous call.
                if (liveTrackOverlay == null) {
                    createLiveTrackStyle(r).also { o ->
                        mv.addViewOverlay(o)
                        liveTrackOverlay = o
                    }
                } else {
                    updateLiveTrackStyle()
                }
                return liveTrackOverlay
            }

            6 -> {
                if (locationOverlay == null) {
                    // Placed with OverlayPosition.TOPMOST, as the marker (24) and point (25)
                    // overlays are too.
                    locationOverlay = LocationOverlay(appContext).apply {
                        lineWidth = PrefDefaults.getLocOverlayLineWidth(appContext, prefs)
                        color = prefs.getInt(
                            "pref_loc_overlay_style_color", ContextCompat.getColor(appContext, R.color.locationOverlay)
                        )
                        mv.addOverlayAt(this, AtlasMapView.OverlayPosition.TOPMOST)
                    }
                }
                return locationOverlay
            }

            7 -> {
                if (gotoOverlay == null) {
                    // Styled from resources only; no preference affects the goto overlay.
                    val color = ContextCompat.getColor(appContext, R.color.trackFirst)
                    gotoOverlay = DistanceRenderer(
                        appContext, MapIcons.MapIconType.TrackEnd, color, r.getDimension(R.dimen.markerSize), true
                    ).also { o ->
                        gotoOverlay = o
                        mv.addViewOverlay(o)
                    }
                }
                return gotoOverlay
            }

            9 -> {
                // Id 9 is the only branch that re-adds its cached overlay. If no RouteEditOverlay
                // is among the view overlays, the same instance is added back instead of a new one
                // being built.
                if (routeLineOverlay != null) {

                    // re-add the existing overlay if it is no longer on the map
                    if (mv.viewOverlays.firstOrNull { it is RouteEditOverlay } == null) {
                        mv.addViewOverlay(routeLineOverlay!!)
                    }

                } else {

                    // The route edit overlay (9) and the route overlay (10) read the same colour
                    // and line-width preferences.
                    val lineColor = PrefDefaults.getInstance(appContext).getIntPref(prefs, "pref_route_style_color")
                    val lineWidth = PrefDefaults.getRouteLineWidth(appContext, prefs)

                    routeLineOverlay = RouteEditOverlay(
                        appContext,
                        lineColor,
                        lineWidth,
                        null,
                        true
                    ).also { o ->
                        // The edit actions reach the map view through this provider.
                        o.setCallback(object : RouteEditOverlay.MapViewProvider {
                            override fun getMapView(): AtlasMapView = mv
                        })
                        mv.addViewOverlay(o)
                    }
                }
                return routeLineOverlay
            }

            10 -> {
                if (routeOverlay == null) {
                    val lineColor = PrefDefaults.getInstance(appContext).getIntPref(prefs, "pref_route_style_color")
                    val lineWidth = PrefDefaults.getRouteLineWidth(appContext, prefs)

                    routeOverlay = RouteOverlay(appContext, lineColor, lineWidth).apply {
                        showStartIcon = prefs.getBoolean("pref_route_style_show_start_icon", true)
                        showEndIcon = prefs.getBoolean("pref_route_style_show_end_icon", true)

                        mv.addViewOverlay(this)
                    }
                }
                return routeOverlay
            }

            104 -> {
                if (circleOverlay == null) {
                    val puckSize = r.getDimensionPixelOffset(R.dimen.circle_overlay_indicator_puck_size)
                    // A single Float param sets a custom radius; for example,
                    // getOrCreateOverlay(104, 40f) uses 40. getOverlay(104) passes a single null
                    // and gets the default dimension. The default radius is also passed on, next
                    // to the chosen one.
                    val radius = if (params.size == 1 && params[0] is Float) {
                        params[0] as Float
                    } else {
                        r.getDimension(R.dimen.circle_overlay_indicator_default_radius)
                    }
                    val indicatorStrokeWidth = r.getDimension(R.dimen.circle_overlay_indicator_stroke_width)

                    circleOverlay = CircleOverlay(
                        appContext,
                        puckSize,
                        r.getDimension(R.dimen.circle_overlay_indicator_default_radius),
                        radius,
                        indicatorStrokeWidth,
                        1
                    ).also { o ->
                        mv.addOverlay(o)
                    }
                }
                return circleOverlay
            }

            12 -> {
                if (gridOverlay == null) {
                    // An unset grid type falls back to "latlon" before parsing; the same default
                    // is used when list_gridoverlay_type changes.
                    val coordType = PrefDefaults.parseCoordinateSystem(prefs.getString("list_gridoverlay_type", "latlon"))
                    gridOverlay = GridOverlay(appContext, coordType).also { o ->
                        o.labelSize = PrefDefaults.getGridLabelSize(appContext, prefs)
                        o.lineColor = PrefDefaults.getGridLineColor(appContext, prefs)
                        o.lineWidth = PrefDefaults.getGridLineWidth(appContext, prefs)

                        // The grid is placed at OverlayPosition.GROUND, like the two layer-holder
                        // overlays (27, 30).
                        mv.addOverlayAt(o, AtlasMapView.OverlayPosition.GROUND)
                    }
                }
                return gridOverlay
            }

            24 -> {
                if (markerOverlay == null) {
                    // No default is given, so readTextSize uses "normal".
                    val bubbleOffset = readTextSize("mrkr.textsize")
                    markerOverlay = MarkerOverlay(
                        appContext,
                        ContextCompat.getColor(appContext, R.color.marker),
                        r.getDimension(R.dimen.marker_overlay_symbol_size),
                        bubbleOffset,
                        appContext.getString(R.string.marker_title),
                        appContext.getString(R.string.marker_subtitle),
                        appContext.getString(R.string.marker_description)
                    ).also { o ->
                        mv.addOverlayAt(o, AtlasMapView.OverlayPosition.TOPMOST)
                    }
                }
                return markerOverlay
            }

            25 -> {
                if (pointOverlay == null) {
                    pointOverlay = PointOverlay(appContext).apply {
                        this.scale = PrefDefaults.getWaypointScale(prefs)
                        mv.addOverlayAt(this, AtlasMapView.OverlayPosition.TOPMOST)
                    }
                }
                return pointOverlay
            }
            27 -> {
                // Without a layer holder this id yields null and nothing is created. Otherwise the
                // holder's engine is created and added at GROUND only if its slot is empty, and is
                // then returned.
                return layerHolder?.let { h ->
                    if (h.engine == null) {
                        h.engine = CompassValueView(appContext).also { s ->
                            mv.addOverlayAt(s, AtlasMapView.OverlayPosition.GROUND)
                        }
                    }
                    return h.engine
                }
            }

            28 -> {
                if (compassOverlay == null) {
                    compassOverlay = SearchResultsOverlay(appContext).also { s ->
                        mv.addViewOverlay(s)
                    }
                }
                return compassOverlay
            }
            29 -> {
                if (navigationOverlay == null) {
                    navigationOverlay = NavigableRouteOverlay(appContext).also { o ->
                        mv.addViewOverlay(o)
                    }
                }
                return navigationOverlay
            }
            30 -> {
                return layerHolder?.let { h ->
                    if (h.controller == null) {
                        val bubbleOffset = readTextSize("wp.textsize", "normal")
                        // LabelOverlay has no entry in getOverlayId, so saveState does not list
                        // it. restoreState re-adds it from the layer holder instead.
                        h.controller = LabelOverlay(appContext, bubbleOffset).also { s ->
                            mv.addOverlayAt(s, AtlasMapView.OverlayPosition.GROUND)
                        }
                    }
                    return h.controller
                }
            }
            101 -> {
                if (surfaceImageOverlay == null) {
                    // If construction fails, the error is logged and the field stays null. This id
                    // then returns null, and hasOverlay(101) reports false.
                    try {
                        val o = SurfaceImageOverlay(appContext)
                        surfaceImageOverlay = o
                        mv.addViewOverlay(o)
                    } catch (e: Exception) {
                        Logger.e(e)
                    }
                }
                return surfaceImageOverlay
            }

            102 -> {
                if (crosshairOverlay == null) {
                    crosshairOverlay = CrosshairOverlay(appContext).also { o ->
                        mv.addViewOverlay(o)
                    }
                }
                return crosshairOverlay
            }
            103 -> {
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = BaseLabelView(appContext).also { o ->
                        mv.addOverlay(o)
                    }
                }
                // Added with plain addOverlay, like the scale (1) and circle (104) overlays.
                return centerCoordsOverlay
            }

            11 -> {
                if (scaleBarOverlay == null) {
                    scaleBarOverlay = ScaleBarOverlay(appContext).also { o ->
                        mv.addViewOverlay(o)
                    }
                }
                return scaleBarOverlay
            }

            105 -> {
                if (auxiliaryOverlay == null) {
                    auxiliaryOverlay = AuxiliaryOverlay(appContext).also { o ->
                        mv.addViewOverlay(o)
                    }
                }
                return auxiliaryOverlay
            }

            14 -> {
                if (measureOverlay == null) {
                    measureOverlay = MeasureOverlay(appContext).also { mo ->
                        mv.addViewOverlay(mo)
                    }
                }
                return measureOverlay
            }

            15 -> {
                if (bboxOverlay == null) {
                    bboxOverlay = BboxOverlay(
                        r.getDimensionPixelSize(R.dimen.bboxoverlay_handle_size),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        r.getDimension(R.dimen.scaleoverlay_text_size)
                    ).also { o ->
                        mv.addViewOverlay(o)
                    }
                }
                return bboxOverlay
            }
        }

        // Reached only for ids without a branch, such as -1 or 13.
        return null
    }

    /**
     * Passes a value to the overlay [overlayId] if it is shown: the scale bar (11) takes its
     * maximum length in pixels. The map is redrawn when the value changed.
     */
    fun setOverlayValue(overlayId: Int, value: Float) {
        // A missing scale bar gives null, which is not == true, so nothing happens. The redraw
        // uses mv.refresh(), not reset2, and any other id is ignored.
        when (overlayId) {
            11 -> if (scaleBarOverlay?.setMaxLengthInPix(value) == true) mv.refresh()
        }
    }

    /**
     * Returns all active selectable overlays.
     *
     * @return the list of active overlays that make sense for the user to toggle.
     */
    fun getSelectableOverlays(): ArrayList<Overlay> {
        // Map overlays come first, then view overlays. Overlays whose class has no id are
        // included, because -1 is not in alwaysKeptIds.
        val overlays = ArrayList<Overlay>()
        // Skip the overlays that always stay on the map.
        mv.mapOverlays.filterTo(overlays) { isSelectableOverlay(it) }
        mv.viewOverlays.filterTo(overlays) { isSelectableOverlay(it) }
        return overlays
    }

    /**
     * If some relevant values are updated using [SharedPreferences] we can
     * react here automatically.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Null arguments are ignored, so clearing the preference file triggers no overlay update.
        // Each key updates only an overlay that already exists, except two: cb_gridoverlay_enabled
        // builds or removes the grid, and pref_live_track_style_type_bc may replace the live track
        // overlay. Keys not listed below are ignored.
        if (prefs == null || key == null) {
            return
        }
        when (key) {
            "cb_gridoverlay_enabled" -> {
                // Enabling builds the grid on demand and forces it enabled; disabling removes it
                // entirely instead of hiding it.
                if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
                    val ol = getOverlay(12) ?: return
                    ol.isEnabled = true
                } else if (gridOverlay != null) removeOverlay(12)
            }

            "list_gridoverlay_type" -> {
                val coordType = PrefDefaults.parseCoordinateSystem(prefs.getString(key, "latlon"))
                // An existing grid switches its coordinate system in place; no new grid is built.
                gridOverlay?.type = coordType
            }

            "list_gridoverlay_labelsize" -> gridOverlay?.labelSize =
                PrefDefaults.getGridLabelSize(appContext, prefs)

            "pref_gridoverlay_line_width" -> gridOverlay?.lineWidth =
                PrefDefaults.getGridLineWidth(appContext, prefs)

            "pref_gridoverlay_line_color" -> gridOverlay?.lineColor =
                PrefDefaults.getGridLineColor(appContext, prefs)

            "wp.show_name" -> waypointOverlay?.let {
                // The default true here matches the one used when the waypoint overlay is created.
                it.showLabels = prefs.getBoolean("wp.show_name", true)
            }

            "wp.coords" -> waypointOverlay?.labelConfigValue?.setCoords(
                prefs.getBoolean("wp.coords", true))

            "wp.dist" -> waypointOverlay?.labelConfigValue?.setDistance(
                prefs.getBoolean("wp.dist", false))

            "wp.bear" -> waypointOverlay?.labelConfigValue?.setBearing(
                prefs.getBoolean("wp.bear", false))

            "wp.alt" -> waypointOverlay?.labelConfigValue?.setAlt(
                prefs.getBoolean("wp.alt", true))

            "wp.size_100" ->
                waypointOverlay?.setScale(PrefDefaults.getWaypointScale(prefs))


            "pref_loc_overlay_style_line_width_int" -> locationOverlay?.apply {
                lineWidth = PrefDefaults.getLocOverlayLineWidth(appContext, prefs)
            }

            "pref_loc_overlay_style_color" -> locationOverlay?.apply {
                color = prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(appContext, R.color.locationOverlay))
            }

            "pref_track_style_line_width_int" -> trackOverlay?.lineWidth =
                PrefDefaults.getTrackLineWidth(appContext, prefs)

            "pref_track_style_show_start_icon" -> trackOverlay?.showStartIcon =
                prefs.getBoolean(key, true)

            "pref_track_style_show_end_icon" -> trackOverlay?.showEndIcon =
                prefs.getBoolean(key, true)

            "pref_track_style_color" -> {
                // Only the first loaded track takes the new colour, in line with getTrackColor's
                // use of this preference for index 0. The other tracks keep their indexed colours,
                // and an empty or null id list changes nothing.
                trackOverlay?.let { to ->
                    val trackIds = to.trackIdList
                    if (!trackIds.isNullOrEmpty()) {
                        to.setTrackColor(
                            trackIds.first(), prefs.getInt(
                                key, ContextCompat.getColor(appContext, R.color.trackFirst)
                            )
                        )
                    }
                }
            }

            "pref_live_track_style_color" -> {
                liveTrackOverlay?.overlayColor = prefs.getInt(
                    key, ContextCompat.getColor(appContext, R.color.trackFirst)
                )
            }

            "pref_live_track_style_line_width_int" -> liveTrackOverlay?.let {
                // Width changes are passed to whichever live track class is currently active.
                val lineWidth = PrefDefaults.getLiveTrackLineWidth(appContext, prefs)
                it.lineWidth = lineWidth
            }

            "pref_live_track_style_show_start_icon" -> liveTrackOverlay?.setVisible(
                prefs.getBoolean(key, true)
            )

            "pref_live_track_style_type_bc" -> updateLiveTrackStyle()

            "pref_route_style_line_width_int" -> routeOverlay?.lineWidth =
                PrefDefaults.getRouteLineWidth(appContext, prefs)

            "pref_route_style_color" -> routeOverlay?.setColor(
                0, prefs.getInt(
                    "pref_route_style_color", ContextCompat.getColor(appContext, R.color.route)
                )
            )

            "pref_route_style_show_start_icon" -> routeOverlay?.showStartIcon =
                prefs.getBoolean(key, true)

            "pref_route_style_show_end_icon" -> routeOverlay?.showEndIcon =
                prefs.getBoolean(key, true)

            "mrkr.textsize" -> markerOverlay?.textSize =
                readTextSize("mrkr.textsize")

            "wp.textsize" -> waypointOverlay?.setBubbleOffset(
                readTextSize("wp.textsize"))

        }
    }


    /**
     * The given context is used for the repository lookup. Nothing happens if the waypoint overlay
     * isn't built or the id isn't found, and no redraw is requested here.
     */
    fun addWaypointById(ctx: Context, wpId: Long) {
        waypointOverlay?.let { o ->
            WaypointRepository.getInstance(ctx).getWaypoint(wpId)?.let { wp ->
                o.updateWaypoint(wp)
            }
        }
    }

    /**
     * Remove overlays for route points with the given IDs.
     */
    fun removeRoutePoints(deletedIds: ArrayList<Long>) {
        // When the last point is gone, the route overlay is disabled and then removed through id
        // 10, which clears routeOverlay and triggers reset2. Example: removing all 3 ids of a
        // 3-point route leaves pointCount at 0 and drops the overlay.
        routeOverlay?.let { ro ->
            ro.removeIds(deletedIds)
            if (ro.pointCount == 0) {
                ro.isEnabled = false
                removeOverlay(10)
            }
        }
    }

    /**
     * Does nothing when the waypoint overlay isn't built.
     */
    fun removeWaypoints(deletedIds: List<Long>) {
        waypointOverlay?.removeAll(deletedIds)
    }

    /**
     * Returns whether the overlay with the given ID was already created (and for some overlays is enabled).
     *
     * @param overlayId The ID for the requested overlay
     * @return `true` if the overlay exists already. `false` otherwise.
     */
    fun hasOverlay(overlayId: Int): Boolean {
        // For most ids this only checks whether the field is non-null. Ids 11 and 28 also need
        // isEnabled, and 27 and 30 read the layer holder and need that overlay enabled. Ids
        // without a branch (1, 9, 12, 24, 25, 26, 102, 103, 104) give false even after they were
        // created.
        var retVal = false
        when (overlayId) {
            2 -> retVal = waypointOverlay != null
            3 -> retVal = trackOverlay != null
            5 -> retVal = liveTrackOverlay != null
            6 -> retVal = locationOverlay != null
            7 -> retVal = gotoOverlay != null
            10 -> retVal = routeOverlay != null
            11 -> retVal = scaleBarOverlay != null && scaleBarOverlay!!.isEnabled
            14 -> retVal = measureOverlay != null
            15 -> retVal = bboxOverlay != null
            101 -> retVal = surfaceImageOverlay != null
            105 -> retVal = auxiliaryOverlay != null
            27 -> retVal = layerHolder?.engine?.isEnabled ?: false
            28 -> retVal = compassOverlay != null && compassOverlay!!.isEnabled
            29 -> retVal = navigationOverlay != null
            30 -> retVal = layerHolder?.controller?.isEnabled ?: false
        }
        return retVal
    }

    /**
     * Updates the location overlays for the given location.
     *
     * @param location the location to show.
     * @param locationUpdate the additional update information (if any)
     * @param isFixed     is it a fixed location?
     */
    fun updateLocation(location: Location?, locationUpdate: LocationUpdate?, isFixed: Boolean) {
        //make sure we have a LocationOverlay
        if (locationOverlay == null) {
            // Called for its side effect: afterwards locationOverlay is non-null.
            getOverlay(6)
        }

        locationOverlay?.let {
            // An enabled location overlay always has its locationUpdate overwritten, with null
            // too, while a null location leaves its last position in place.
            if (it.isEnabled) {
                if (location != null) it.setLocation(location)
                it.locationUpdate = locationUpdate
            }
        }

        // The other overlays need a real fix, so a null location stops here after the location
        // overlay's update info has been set.
        if (location == null) return

        // Each remaining overlay is updated only if it already exists and is enabled; none is
        // created here.
        gotoOverlay?.let { go ->
            if (go.isEnabled) go.setLocation(location)
        }

        liveTrackOverlay?.let { lto ->
            if (lto.isEnabled) lto.updateLocation(location, locationUpdate, isFixed)
        }

        routeOverlay?.let { ro ->
            if (ro.isEnabled) ro.updateLocation(location)
        }

        markerOverlay?.let { mo ->
            if (mo.isEnabled) mo.updateLocation(location)
        }


    }

    fun updateNavigation(navigationUpdateInfo: NavState) {
        // Without a navigation overlay the update is dropped; otherwise its current position moves
        // to the state's location.
        val overlay = navigationOverlay ?: return
        overlay.currentPosition = navigationUpdateInfo.location
        navigationUpdateInfo.finished
    }

    /**
     * Removes this instance from the repository and database only where the flags show it was
     * added, then stops listening to preferences. Only the surface image overlay is recycled and
     * cleared; other cached overlays stay as they are.
     */
    fun release() {
        if (isSettingsListenerRegistered) {
            WaypointRepository.getInstanceOrNull()?.removeListener(this)
            isSettingsListenerRegistered = false
        }

        if (isTrackListenerRegistered) {
            TrackDatabase.getInstanceOrNull()?.removeListener(this)
            isTrackListenerRegistered = false
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this)

        surfaceImageOverlay?.recycle()
        surfaceImageOverlay = null
    }

    /**
     * The id mapping and the track colours depend on no instance state, so they live here and are
     * shared.
     */
    companion object {

        /**
         * The overlay IDs that should stay on the map even when the user wants to "clean up"/reduce overlays
         */
        private val alwaysKeptIds = listOf(1, 11, 9)

        /**
         * Returns the ID for the requested overlay.
         * If there is no defined ID for the given class `-1` is returned.
         *
         * @param overlayClz The overlay class.
         * @return The ID for the requested overlay.
         */
        private fun getOverlayId(overlayClz: Class<*>): Int {
            // Matches exact classes, so a subclass of a listed overlay gives -1. Both live track
            // classes share id 5, so restoreState's getOverlay(5) rebuilds whichever style the
            // preference selects now. PathAreaEditOverlay and LabelOverlay, used above for ids 26
            // and 30, are not listed and give -1.
            return when (overlayClz) {
                ScaleOverlay::class.java -> 1
                WaypointLabelOverlay::class.java -> 2
                TrackOverlay::class.java -> 3
                LiveTrackLineOverlay::class.java, LiveTrackOverlay::class.java -> 5
                LocationOverlay::class.java -> 6
                DistanceRenderer::class.java -> 7
                RouteEditOverlay::class.java -> 9
                RouteOverlay::class.java -> 10
                NavigableRouteOverlay::class.java -> 29
                CircleOverlay::class.java -> 104
                GridOverlay::class.java -> 12
                SurfaceImageOverlay::class.java -> 101
                CrosshairOverlay::class.java -> 102
                BaseLabelView::class.java -> 103
                MarkerOverlay::class.java -> 24
                PointOverlay::class.java -> 25
                BboxOverlay::class.java -> 15
                MeasureOverlay::class.java -> 14
                CompassValueView::class.java -> 27
                SearchResultsOverlay::class.java -> 28
                ScaleBarOverlay::class.java -> 11
                AuxiliaryOverlay::class.java -> 105
                else -> -1
            }
        }

        /**
         * Can be used to get a color for a track at the given index.
         *
         * @param index The index of the track.
         * @return The color for the track at the given index (the colors repeat every 4 tracks).
         */
        fun getColorForIndex(ctx: Context, index: Int): Int {
            // Kotlin's % keeps the sign of the dividend, so index -1 gives -1 and takes the else
            // branch (trackFirst). Index 6 gives 2 and trackThird.
            return when (index % 4) {
                0 -> ContextCompat.getColor(ctx, R.color.trackFirst)
                1 -> ContextCompat.getColor(ctx, R.color.trackSecond)
                2 -> ContextCompat.getColor(ctx, R.color.trackThird)
                3 -> ContextCompat.getColor(ctx, R.color.trackFourth)
                else -> ContextCompat.getColor(ctx, R.color.trackFirst)
            }
        }

        /**
         * Can be used to get a color for a track at the given index used with the [TrackOverlay].
         *
         * @param index The index of the track.
         * @return The color for the track at the given index (the colors repeat every 4 tracks).
         */
        fun getTrackColor(prefs: SharedPreferences, ctx: Context, index: Int): Int {
            // Only slot 0 is user-configurable: indexes 0, 4 and 8 (and -4) read
            // pref_track_style_color, defaulting to trackFirst. The other slots come from
            // getColorForIndex; for example, index 5 gives slot 1 and trackSecond.
            val retVal: Int
            val trackColorIdx = index % 4
            retVal = if (trackColorIdx == 0) prefs.getInt(
                "pref_track_style_color", ContextCompat.getColor(ctx, R.color.trackFirst)
            ) else {
                getColorForIndex(ctx, trackColorIdx)
            }
            return retVal
        }
    }
}
