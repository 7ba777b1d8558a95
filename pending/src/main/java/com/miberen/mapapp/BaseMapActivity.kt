package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.layers.MapOverlay
import com.miberen.mapapp.layers.ScalebarOverlay
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import data.LayerManager
import waypoints.LayerRepository
import waypoints.RouteDatabase
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import model.GeoPoint
import model.GeoPoint2
import model.LocationUpdate
import navigation.NavState
import util.ActivityUtils
import app.geo.BitUtils
import util.ErrorReporter
import util.LoggerHost
import app.geo.RunningHeadingAverage

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadCallback {
    companion object {
        /**
         * Held in the companion, so the state outlives any single activity instance until it is
         * replaced.
         */
        private var pendingState: ActivityState? = null

        fun setPendingState(state: ActivityState?) {
            pendingState = state
        }
    }

    class CenterZoom(val center: GeoPoint2, val zoomLevel: Int)

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Regaining a network also refreshes the map so tiles can load again. Losing it only
            // marks the view offline.
            mapView.setOffline(false)
            mapView.refresh()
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
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.setOffline(noConnectivity)
        }
    }

    private var isAttributionShown = false
    private var connectivityReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var attributionContainer: LinearLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var toggleOverlayOpacityButton: ImageButton
    private lateinit var closeOverlayOpacityButton: ImageButton
    private lateinit var seekbar: WideSeekbar
    private lateinit var vibrator: Vibrator
    private lateinit var mapTitleView: TextView
    private lateinit var infoText: TextView

    lateinit var toolbar: Toolbar

    lateinit var drawerLayout: DrawerLayout
    private lateinit var statusContainer: View
    private lateinit var statusPgrBar: AProgressbar
    private lateinit var statusTV: TextView
    private lateinit var northUpButton: NorthUpButton
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var mapLegendFragment: MapLegendFragment? = null
    private var trackUp = false
    private var licenseChecker: LicenseChecker? = null
    private var computeScalebarOffset = false
    private var initialZoomSet = false
    private var zoomedToAccuracy = false
    lateinit var mapContainer: RelativeLayout
    private var lastLocation: Location? = null
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls
    private var destroyed = false
    private var contentView: View? = null
    private var pendingRunnable: Runnable? = null
    private var exitPending = false
    private var datafieldPending = false
    private var cachedItem: MapOverlay? = null
    private var lastLocationTime = 0L
    private var lastPanTime = 0L
    private var hasLogFile = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var lastOverZoomStep = 0
    private var layerManager: LayerManager? = null
    private var containerSize = 0f
    private var overlayManager: MapOverlayManager? = null
    private var extraOffsetPx = 0f
    private var mapInteractions: TileMapInteractions? = null
    private var isStarted = false
    private var legendRegistered = false
    private var serviceBound = false
    private var lastUpdateTime = 0L
    private lateinit var locationSyncButton: FadeButton
    private var mapLoaded = false
    private var autoCenter = false
    private var overlayEnabled = false
    private var prevLayerId: Long = -1L
    private val trackingHelper = TrackingHelper()
    private val layerList = ArrayList<Any>()
    private var followLocation = true
    private var rotateWithHeading = true
    private val smoothHeading: Boolean = true
    private val deltaSmoother = RunningHeadingAverage(5)
    private val mapViewModel: MapViewModel by viewModels()
    private val layerViewModel: LayerViewModel by viewModels()

    private val trackingServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The callback is registered before the connection counts as bound. A failed
            // registration is reported, but the service is still marked bound.
            trackingService = binder as TrackingService.TrackingBinder
            try {
                trackingService?.registerCallback(trackingCallback)
            } catch (remoteException: RemoteException) {
                ErrorReporter.report(remoteException)
            }
            serviceBound = true
            updateLocationSyncOnBind()
        }

        // The service is already gone here, so unregistering may fail. The failure is reported and
        // the reference is cleared regardless.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.unregisterCallback(trackingCallback)
            } catch (remoteException: RemoteException) {
                ErrorReporter.report(remoteException)
            }
            trackingService = null
            serviceBound = false
        }
    }

    private val trackingCallback = object : TrackingServiceCallback.Stub() {
        override fun onLocationUpdate(location: Location?, p: LocationUpdate?) {
            updateLocationAndOverlays(location, p, false, true)
        }

        override fun onNewRoutePoint(newRoutePoint: GeoPoint) {
            val pb = getOverlayManager()
            pb?.updateRoutePoint(newRoutePoint)
        }

        override fun onProgress(current: Int, max: Int) {
            // Progress is forwarded to the UI thread because views are touched there.
            runOnUiThread { updateViewport(current, max) }
        }

        override fun onTrackPoint(loc: Location, p: LocationUpdate?, isTrackPoint: Boolean) {
            updateLocationAndOverlays(loc, p, isTrackPoint)
        }

        override fun onTrackInfo(navigationUpdateInfo: NavState) {
            // Navigation info is ignored while the activity is not active.
            if (ActivityUtils.isActive(this@BaseMapActivity)) {
                val pb = getOverlayManager()
                pb?.updateNavigation(navigationUpdateInfo)
                val ug = getMapInteractions()
                ug?.updateNavigationInfo(this@BaseMapActivity, navigationUpdateInfo)
            }
        }
    }

    private val tmpRectF = RectF()
    private val tmpRect = Rect()
    private val layerRepository: LayerRepository by lazy { LayerRepository.getInstance(applicationContext) }
    private val routeDatabase: RouteDatabase by lazy { RouteDatabase.getInstance(applicationContext) }

    private fun handleShortcutKey(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // This key only turns following on and never turns it off.
            KeyEvent.KEYCODE_C -> if (!followLocation) setFollowing(true)
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R -> super.toggleTrackRecording()
            KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_N -> TrackingUiHelper.showTrackingStatus(this, trackingService)
            KeyEvent.KEYCODE_T -> openTripMaster()
            KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_NUMPAD_ADD -> mapView.zoomIn(null)
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> mapView.zoomOut(null)
            KeyEvent.KEYCODE_DPAD_UP -> panMap(Direction.UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> panMap(Direction.DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> panMap(Direction.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> panMap(Direction.RIGHT)
            else -> return false
        }
        // Handled keys consume the event. Unknown keys return false so normal key handling can
        // run.
        return true
    }

    private fun unregisterConnectivityListeners() {
        // Only listeners that were actually created are removed.
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        if (Build.VERSION.SDK_INT >= 24) {
            val callback = networkCallback
            if (callback != null) {
                val systemService = getSystemService(Context.CONNECTIVITY_SERVICE)
                (systemService as ConnectivityManager).unregisterNetworkCallback(callback)
            }
        }
    }

    private fun showTrackingInfo() {
        TrackingUiHelper.showTrackingStatus(this, trackingService)
    }

    private fun restoreState(state: ActivityState) {
        val manager = LayerManager.getInstance(this)
        if (!state.isOverlay) {
            val tiledMapLayer = mapView.tiledMapLayer
            // The base layer is reloaded only when none is shown or its id differs, which avoids
            // resetting the tile cache for the same layer.
            if (!(tiledMapLayer != null && tiledMapLayer.id == state.layerId)) {
                val layer = manager.getTiledMapLayer(this, state.layerId)
                if (layer != null) {
                    setTileCache(layer, false)
                }
            }
        } else {
            // In overlay state the stored layer id names the overlay, so the base layer is left as
            // it is.
            val layer = manager.getTiledMapLayer(this, state.layerId)
            if (layer != null) {
                setOverlayLayer(layer)
            }
        }
        val bbox = state.bbox
        if (bbox != null) {
            val zoomLevel = mapView.getZoomLevelToFit(bbox)
            mapView.setMapCenter(bbox.getCenter())
            // The map zooms one level closer than the level that fits the whole box.
            mapView.zoomTo(zoomLevel + 1)
        }
        mapView.refresh()
    }

    private fun onRecordModeChanged(requestCode: Int, enabled: Boolean, mode: TrackingHelper.Mode) {
        var show = enabled
        if (show) {
            val prefKey = trackingHelper.getPrefKey(mode, "cb.df.record")
            // The per-mode preference defaults to true, so datafields show unless they were
            // explicitly turned off.
            if (getDefaultPrefs().getBoolean(prefKey, true)) {
                onStateChanged(mode)
            } else {
                show = false
            }
        }
        showDatafields(show)
    }

    /** True if the bits selected by [mask] differ between both values. */
    private fun flagsDiffer(oldFlags: Int, newFlags: Int, mask: Int): Boolean {
        return (oldFlags and mask) != (newFlags and mask)
    }

    private fun updateLocationAndOverlays(
        location: Location?,
        update: LocationUpdate?,
        isTrackPoint: Boolean = false,
        zoomToFit: Boolean = false
    ) {
        // Updates that arrive while the activity is finishing are dropped entirely, including the
        // overlay update.
        if (isFinishing) {
            return
        }
        val manager = overlayManager
        manager?.onLocationUpdate(location, update, isTrackPoint)
        if (location != null) {
            lastLocation = location
            // Zoom-to-fit runs only for service location updates (zoomToFit true), only once, only
            // while following, and only after layout, since the extent-to-zoom conversion needs a
            // non-zero view width.
            if (zoomToFit && getDefaultPrefs().getString("pkey_wf_locate_me", "pref_wf_do_nothing") == "pref_wf_zoom_to_fit" &&
                !zoomedToAccuracy && followLocation && location.hasAccuracy() && mapView.width > 0
            ) {
                // Accuracy is a radius, so the extent covers its diameter on both axes. For
                // example, 25 m accuracy fits a 50 m by 50 m area.
                val extent = location.accuracy * 2
                val zoomLevel = mapView.getZoomLevelForExtent(extent, extent)
                if (mapView.zoomLevel != zoomLevel) {
                    setZoomLevel(zoomLevel)
                    // The flag is set only when the level actually changes, so a fix that already
                    // matches the zoom leaves zoom-to-fit armed for a later update.
                    zoomedToAccuracy = true
                }
            }
            if (followLocation) {
                // Heading comes only from GPS_DELTA updates. With smoothing, the map turns to the
                // running average of the last 5 bearings rather than the raw value.
                if (rotateWithHeading && update != null && update.source == LocationUpdate.Source.GPS_DELTA) {
                    if (smoothHeading) {
                        val heading = deltaSmoother.add(update.bearing)
                        mapView.setHeading(heading, false)
                    } else {
                        mapView.setHeading(update.bearing, false)
                    }
                }
                mapView.setMapCenter(location)
                // The initial zoom applies only to track points (zoomToFit false) and at most
                // once. It raises the zoom to at least 12 and never zooms out.
                if (!zoomToFit && !initialZoomSet) {
                    if (mapView.zoomLevel < 12) {
                        setZoomLevel(12)
                    }
                    initialZoomSet = true
                }
                mapView.postInvalidate()
                showLocationSyncButton()
            } else {
                showSyncButton()
                mapView.postInvalidate()
            }
        } else if (update != null) {
            mapView.postInvalidate()
        }
    }

    private fun showNorthUpButton() {
        LoggerHost.fadeIn(this, northUpButton)
    }

    private fun setFollowing(follow: Boolean) {
        // Nothing happens when the value is unchanged, so button text and visibility are not
        // reapplied.
        if (followLocation != follow) {
            followLocation = follow
            if (follow && lastLocation != null) {
                // Re-enabling follow recenters on the last known fix at once instead of waiting
                // for the next one.
                mapView.setMapCenter(lastLocation!!)
                mapView.postInvalidate()
            }
            if (followLocation) {
                val interactions = mapInteractions
                if (interactions != null && interactions.isFollowTextEnabled()) {
                    locationSyncButton.setText(R.string.location_sync_on)
                }
            } else {
                val interactions = mapInteractions
                if (interactions != null && interactions.isFreeTextEnabled()) {
                    locationSyncButton.setText(R.string.location_sync_off)
                }
            }
            if (follow) {
                showLocationSyncButton()
            } else {
                showSyncButton()
            }
        }
    }

    /** Update the amount the scalebar needs. */
    private fun updateScalebar() {
        val scalebarLength = UnitConverter.getScalebarLength(this, mapView, computeScalebarOffset)
        val manager = overlayManager
        // overlay 11 is the scalebar
        manager?.setOverlayValue(11, scalebarLength)
    }

    private fun showLocationSyncButton() {
        showViewOnUiThread(locationSyncButton)
    }

    private fun showAttribution(layer: TiledMapLayer) {
        // A new attribution view replaces any previous one. Layers without an attribution hide the
        // container.
        layer.getAttributionView(
            this@BaseMapActivity,
            attributionContainer,
            layoutInflater
        )?.let { view ->
            attributionContainer.removeAllViews()
            attributionContainer.addView(view)
            attributionContainer.visibility = View.VISIBLE
        } ?: run {
            attributionContainer.visibility = View.GONE
        }
    }

    private fun updateStatus(flags: Int) {
        // Flags are checked in order and the first match wins, so 54 takes precedence over 256
        // when both are set.
        if (BitUtils.hasFlag(flags, 54)) {
            statusTV.setText(R.string.status_busy)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.VISIBLE
            statusPgrBar.isIndeterminate = true
            LoggerHost.fadeIn(this, statusContainer)
        } else if (BitUtils.hasFlag(flags, 256)) {
            statusTV.setText(R.string.status_notice)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.GONE
            LoggerHost.fadeIn(this, statusContainer)
        } else {
            // Fading out is skipped once the container is already gone, so the animation does not
            // repeat.
            if (statusContainer.visibility != View.GONE) {
                LoggerHost.fadeOut(this, statusContainer)
            }
        }
    }

    /** Adjusts the scalebar's maximum length to the space left around it. */
    private fun updateMapOverlays() {
        if (overlayManager?.hasOverlay(11) == true) {
            // This cast throws if the overlay registered under this id is not a ScalebarOverlay.
            val scalebar = overlayManager?.getOverlay(11) as ScalebarOverlay
            val datafieldsVisible = datafieldContainer?.hasVisibleDatafields() == true
            if (!computeScalebarOffset) {
                // The requested length is the base length plus the datafield container size (only
                // while datafields are visible) plus extraOffsetPx. For example, 200 + 48 + 16 =
                // 264 px.
                val requested = scalebar.getBaseLengthInPix() + (if (datafieldsVisible) containerSize else 0f) + extraOffsetPx
                // The map is redrawn only when setMaxLengthInPix reports a change.
                if (scalebar.setMaxLengthInPix(requested)) mapView.refresh()
            } else if (!resources.getBoolean(common.R.bool.fixed_scalebar_length) &&
                scalebar.setMaxLengthInPix(UnitConverter.getScalebarLength(this, mapView, computeScalebarOffset))
            ) {
                mapView.refresh()
            }
        }
    }

    private fun applyMapLayer(z1: Boolean, layer: TiledMapLayer?) {
        val supportFragmentManager = supportFragmentManager
        val fragment = supportFragmentManager.findFragmentByTag("frg_toverlay_state")
        // If the fragment is missing it is only added, and the layer is not passed to it. An
        // existing fragment receives the layer.
        if (z1) {
            val fragmentContainerView = mapContainer.findViewById<View>(R.id.overlay_state_container)
            // The fragment falls back to the map container when the layout has no dedicated
            // overlay-state container.
            val aContainerId = (fragmentContainerView ?: mapContainer).id
            if (fragment == null) {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(common.R.anim.fragment_enter, common.R.anim.fragment_exit)
                    .add(aContainerId, OverlayStateFragment(), "frg_toverlay_state")
                    .commit()
            } else if (layer != null) {
                (fragment as OverlayStateFragment).setLayer(layer)
            }
        } else if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    private fun scheduleDelayedCheck() {
        // The check needs the resource flag, a bound service, the started state and a live binder
        // all at once.
        if (resources.getBoolean(R.bool.check_tracking_on_start) && serviceBound && isStarted && trackingService != null) {
            val binder = trackingService
            if (binder != null && binder.getTrackingState() == 0) {
                // Syncing is deferred by 1.5 s and posted on the map container, so it runs on the
                // UI thread.
                mapContainer.postDelayed({ syncSettings() }, 1500L)
            }
        }
    }
}
