package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.RemoteException
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import android.widget.ViewSwitcher
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.view.WideSeekbar
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import geo.GeoPoint2
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.BitUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkChecker
import app.geo.UndoHintHelper

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback,
    LayerToggleHost, WaypointListFragment.OnWaypointSelectedListener,
    TrackListFragment.OnTracksSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
    NameInputDialog.NameResultListener, EnterMultiTextDialog.EnterMultiTextListener,
    SingleChoiceDialog.ChoiceListener, ExpandableListDialogFragment.Callback,
    ChoiceResultListener, ExportScheduler, TiledMapLayer.TileLoadCallback {

    private var layerManager2: MapOverlayManager? = null

    private var modeToggle: ModeToggle? = null

    private var contentView: View? = null
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var containerSize = 0f

    private lateinit var tvZoomScale: TextView
    private lateinit var tvOverZoom: TextView

    private lateinit var northUpButton: NorthUpButton
    private var darkTheme = false

    private var recordingCheckEnabled = false

    private lateinit var locationSyncButton: FadeButton
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher
    private lateinit var seekbarOverlayOpacity: WideSeekbar

    // true while a mode is active in which the map follows the location
    private var trackingActive = false

    private var prevLayerId = -1L

    private var autoCenter = true
    private var trackUp = true

    companion object {
        fun applyActivityState(state: ActivityState) {
            applyLayerInfo(state)
        }
    }

    class CenterZoom(
        val center: GeoPoint2,
        val zoom: Int
    )

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Regaining a network also calls reset2 on the map view; losing one only switches to offline.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.reset2()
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
            val isOffline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.setOffline(isOffline)
        }
    }

    /**
     * Recomputes the mode and trackingActive from scratch on every state change. The 512, 1024 and
     * 4096 checks run after the 128 check, so Goto, Route or LocateMe replace a Track mode set
     * earlier.
     */
    private fun applyTrackingFlags(stateFlags: Int, oldFlags: Int) {
        trackSubMenu?.close()

        // Reset first, so flags that match no branch leave trackingActive false.
        trackingActive = false
        var currMode = DefaultModeKeys.Mode.Undefined

        // The overlay manager receives both the new and the old flags before any UI is updated.
        layerManager2?.onTrackingServiceUpdate(trackingService, stateFlags, oldFlags)

        var stateByFlags = BitUtils.hasFlag(stateFlags, 128)
        if (stateByFlags) {
            currMode = DefaultModeKeys.Mode.Track
            trackingActive = true
        } else {
            BitUtils.hasFlag(stateFlags, 256)
        }

        updateStatus(stateFlags)
        var requestLocation = false
        var mode = false
        if (BitUtils.hasFlag(stateFlags, 512)) {
            currMode = DefaultModeKeys.Mode.Goto
            trackingActive = true
            stateByFlags = true
        } else if (BitUtils.hasFlag(stateFlags, 1024)) {
            currMode = DefaultModeKeys.Mode.Route
            // Zoom is raised only when it is below 16 and the tiled layer's minZoom is at least
            // 16. For example, zoom 12 with minZoom 16 jumps to 16, while zoom 12 with minZoom 10
            // stays at 12.
            if (mapView.zoomLevel < 16) {
                val tiledMapLayer = mapView.tiledMapLayer
                if (tiledMapLayer != null && tiledMapLayer.minZoom >= 16) {
                    setZoomLevel(16)
                }
            }
            trackingActive = true
            stateByFlags = true
        } else if (BitUtils.hasFlag(stateFlags, 2048)) {
            // This flag only requests the last known location; it sets neither a mode nor
            // trackingActive.
            requestLocation = true
        } else if (BitUtils.hasFlag(stateFlags, 4096)) {
            currMode = DefaultModeKeys.Mode.LocateMe
            trackingActive = true
            mode = true
        }

        // The service's last location is pushed at once. A RemoteException is logged and the rest
        // of the update still runs.
        if (stateByFlags || requestLocation) {
            try {
                trackingService?.lastLocation?.also { loc ->
                    updateLocation(loc, null, false)
                }
            } catch (e: RemoteException) {
                Logger.logError(e)
            }
        }

        // LocateMe counts as active for the datafields even though stateByFlags stays false for
        // it.
        handleDatafield(stateFlags, stateByFlags || mode, currMode)

        // Acts only when maskChanged reports a difference in these bits between the old and new
        // flags.
        if (maskChanged(stateFlags, oldFlags, 2112)) {
            if (BitUtils.hasFlag(stateFlags, 2112)) {
                modeToggle?.enable()
                trackingActive = true
            } else {
                modeToggle?.disable()
            }
        }

        invalidateOptionsMenu()

        // While tracking, autoCenter picks which sync button appears, and trackUp sets the
        // north-up button state.
        if (trackingActive) {
            if (autoCenter) {
                showLocationSyncButton()
            } else {
                showSyncButton()
            }
            updateNorthUpButton()
            northUpButton.setNorthUpMode(!trackUp)
        } else {
            showLocationSyncButton()
        }

        // Beep-on-fix defaults to on. The volume keys then control the ring stream when no flags
        // are set and the notification stream otherwise.
        if (defaultPrefs.getBoolean("cb_beep_on_fix", true)) {
            volumeControlStream = if (stateFlags == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION
        }
    }

    /**
     * GONE views get no hint. The hint is posted to the UI thread, so this may be called from
     * another thread.
     */
    private fun showViewOnUiThread(view: View) {
        if (view.visibility != View.GONE) {
            runOnUiThread {
                UndoHintHelper.showUndoHint(this@BaseMapActivity, view)
            }
        }
    }

    private fun centerOnLocation(target: ZoomTarget?) {
        if (target != null) {
            zoomToBbox(target.bbox, target.minZoom, target.maxZoom)
        }
    }

    /**
     * A scale of 1 or below hides the label; 2.0 shows "2.0x". An overZoom of 3 shows "+3".
     */
    private fun applyZoomScale(scale: Float, overZoom: Int) {
        if (scale > 1f) {
            tvZoomScale.text = "${scale}x"
            tvZoomScale.visibility = View.VISIBLE
        } else {
            tvZoomScale.visibility = View.INVISIBLE
        }

        if (overZoom > 0) {
            tvOverZoom.text = "+$overZoom"
            UndoHintHelper.showPopupHint(this@BaseMapActivity, tvOverZoom)
        } else {
            tvOverZoom.visibility = View.INVISIBLE
        }
    }

    /**
     * This only ever turns autoCenter off, never on. A RemoteException counts as not tracking.
     */
    private fun updateAutoCenter() {
        val isTracking = try {
            if (trackingService != null) {
                trackingService?.stateFlags != 0
            } else false
        } catch (e: RemoteException) {
            Logger.logError(e)
            false
        }

        if (isTracking && autoCenter) {
            autoCenter = false
        }
    }

    /**
     * Always false unless recordingCheckEnabled is set. A null service reads as flags 0.
     */
    private fun isTrackingRouteActive() =
        if (recordingCheckEnabled) {
            BitUtils.hasFlag(trackingService?.stateFlags ?: 0, 384)
        } else {
            false
        }

    /**
     * Returns false only after the optimization dialog has been shown. No service, or a
     * RemoteException, lets the caller continue.
     */
    private fun checkPermissions(): Boolean {
        if (trackingService == null) return true

        try {
            val flags = trackingService?.stateFlags ?: 0
            val checks = OptimizationDialog.OptimizationCheck.needsOptimization(flags)
            if (checks) {
                DialogHelper.showDialog(this@BaseMapActivity, OptimizationDialog())
                return false
            }
        } catch (e: RemoteException) {
            Logger.logError(e)
        }

        return true
    }

    private fun loadTrackOverlay(trackID: Long, priority: Int, defaultPrefs: Boolean) {
        val overlayMgr = layerManager2 ?: return

        // The overlay is built off the main thread, and the result is used only if the activity
        // context is still valid. It zooms to the bbox only when defaultPrefs is true and the bbox
        // is non-null.
        CoroutineScope(Dispatchers.Main).launch {
            val bbox = withContext(Dispatchers.Default) {
                buildTrackOverlay(this@BaseMapActivity, overlayMgr, trackID, priority, defaultPrefs)
            }
            if (NetworkChecker.isContextValid(this@BaseMapActivity)) {
                removeProgressFragment()
                if (defaultPrefs) {
                    if (bbox != null) {
                        zoomToBboxAt(bbox, -1)
                    }
                }
                mapView.invalidate()
            }
        }
    }

    private fun fetchTrackPoints(trackIDs: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            val trackPoints = withContext(Dispatchers.Default) {
                DeleteItemsCoroutine(this@BaseMapActivity, trackIDs)
            }
            // A null or empty result skips handleTrackPoints.
            if (!trackPoints.isNullOrEmpty()) handleTrackPoints(this@BaseMapActivity, trackPoints)
        }
    }

    private fun refreshTracks(trackIDs: LongArray, updateCurrentLoc: Boolean) {
        // Returns before starting any coroutine when the ids are empty or there is no overlay
        // manager.
        if (trackIDs.isEmpty()) return

        val overlayMgr = layerManager2 ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val bbox = withContext(Dispatchers.Default) {
                refreshTrackOverlays(
                    overlayMgr,
                    trackIDs,
                    this@BaseMapActivity,
                    updateCurrentLoc
                )
            }
            if (NetworkChecker.isContextValid(this@BaseMapActivity)) {
                if (updateCurrentLoc) {
                    if (bbox != null) {
                        zoomToBboxAt(bbox, -1)
                    }
                }
                mapView.invalidate()
            }
        }
    }

    /**
     * Choosing the layer that is already the overlay removes it. Returns true only when a layer
     * ends up set, and reset2 runs in every branch.
     */
    private fun setOverlayLayer2(layer: TiledMapLayer?): Boolean {
        val tiledOverlay = mapView.tiledOverlay
        return if (tiledOverlay == null) {
            if (layer != null) {
                setOverlayLayer(layer)
                mapView.reset2()
                true
            } else {
                setOverlayLayer(null)
                mapView.reset2()
                false
            }
        } else if (tiledOverlay.layerId != layer?.layerId) {
            if (layer == null) {
                setOverlayLayer(null)
                mapView.reset2()
                false
            } else {
                setOverlayLayer(layer)
                mapView.reset2()
                true
            }
        } else {
            setOverlayLayer(null)
            mapView.reset2()
            false
        }
    }

    private fun applyCenterResult(centerData: ArrayList<CenterData>?) {
        centerData ?: return

        CoroutineScope(Dispatchers.Main).launch {
            showProgress(this@BaseMapActivity)

            val centerZoom = withContext(Dispatchers.Default) {
                BuildOverlayCoroutine(this@BaseMapActivity, centerData)
            }

            // Center and zoom are applied together, and only if a result exists and the context is
            // still valid.
            if (NetworkChecker.isContextValid(this@BaseMapActivity) && centerZoom != null) {
                mapView.setMapCenter(centerZoom.center)
                mapView.setZoomLevel(centerZoom.zoom)
                mapView.invalidate()
            }
        }
    }

    private fun showSyncButton() {
        animateNorthUpButton(locationSyncButton)
    }

    /**
     * Returns true when there is no service or after a RemoteException.
     */
    private fun isNotTracking(): Boolean {
        if (trackingService != null) {
            try {
                return trackingService?.stateFlags == 0
            } catch (e: RemoteException) {
                Logger.logError(e)
            }
        }
        return true
    }

    private fun inflateDatafieldContainer() {
        // The stub is inflated only once; later calls return here.
        if (datafieldContainer != null) return

        val stub = findViewById<ViewStub>(R.id.datafield_c_stub)
        val lp = stub.layoutParams as ViewGroup.MarginLayoutParams
        val landscape = resources.getBoolean(R.bool.isLandscape)
        val size = OnMapDatafieldContainer.metricsFor(this@BaseMapActivity)
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.datafield_top_margin)
        // Landscape sets the width and portrait the height. containerSize is always read from the
        // height, so in landscape it keeps the stub's existing height.
        if (landscape) {
            lp.width = size.size
        } else {
            lp.height = size.size
        }
        containerSize = lp.height.toFloat()
        datafieldContainer = stub.inflate() as OnMapDatafieldContainer
        // Landscape always puts popups on the left; otherwise it is Top in the dark theme and
        // Bottom in any other.
        datafieldContainer?.setPositionInfo(
            when {
                landscape -> UndoHintHelper.PopupPosition.Left
                darkTheme -> UndoHintHelper.PopupPosition.Top
                else -> UndoHintHelper.PopupPosition.Bottom
            }
        )

        datafieldContainer?.setOnClickListener { openTripMaster() }

        setDatafieldsVisible(true)
    }

    private fun handleBackNavigation() {
        // Without active tracking this shows the GPS status dialog; otherwise it turns following
        // back on.
        if (!trackingActive) {
            TrackingHelper.showGpsStatusDialog(this@BaseMapActivity, trackingService)
        } else {
            setFollowing(true)
        }
    }

    private fun updateOverlayOpacityBar(layer: TiledMapLayer?) {
        // Only BaseLayerAndOverlay layers get the opacity bar. The seekbar's valueMapper must be a
        // PercentValueMapper for this cast.
        if (layer != null && layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
            seekbarOverlayOpacity.setLabel(layer.getTitle(this@BaseMapActivity))
            (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).currentValue = layer.opacity
            viewSwitcherOverlayOpacity.visibility = View.VISIBLE
        } else {
            viewSwitcherOverlayOpacity.visibility = View.GONE
        }
    }

    private fun createSearchRunnable(searchResults: ArrayList<SearchResultsList.SearchResult>): Runnable =
        Runnable { showSearchResults(searchResults) }

}
