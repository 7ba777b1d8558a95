/*
 * Base class of the map screens. It builds the tiled map view, the overlay manager and the gesture
 * handler in onCreate, and loads the start layer in a background coroutine. It binds the tracking
 * service in onResume and releases it in onPause. Service callbacks deliver positions and state
 * flags, and applyTrackingFlags turns those flags into follow mode, the status panel, the
 * datafields, the menu and the buttons. Intent actions that arrive before the map is ready wait in
 * layerList through runWhenReady until onResumeMap runs them. Map centre, zoom, layer and overlay
 * ids are written to the default preferences on pause and read back when the screen is created or
 * resumed.
 */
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
import layers.ScaleBarOverlay
import app.dialogs.BatteryUsageDialogFragment
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import waypoints.LayerRepository
import waypoints.RouteDatabase
import waypoints.MeasureManager
import waypoints.ShapesManager
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import model.GeoPoint
import model.GeoPoint2
import model.LocationUpdate
import navigation.NavState
import layers.BboxOverlay
import app.geo.BitUtils
import app.geo.toErrorMessage
import app.geo.RunningHeadingAverage
import android.media.AudioManager
import android.view.ViewGroup
import android.view.ViewStub
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkChecker
import app.geo.UndoHintHelper
import android.os.Bundle
import android.view.Gravity
import app.dialogs.CheckBoxDialogFragment
import model.Waypoint
import android.content.IntentFilter
import android.graphics.Point
import android.widget.Toast
import app.dialogs.AlertDialogFragment
import java.io.File
import kotlin.math.floor
import model.BoundingBox
import model.RouteInfo
import overlays.OverlayPoint
import layers.TrackOverlay
import app.geo.ContentUriHelper
import app.geo.ErrorMessages
import app.geo.LocationProvider
import app.geo.NetworkUtils
import waypoints.StyleRepository
import waypoints.WaypointRepository
import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuItem
import app.geo.PrefsHelper
import app.overlay.Overlay
import kotlin.math.max
import kotlin.math.min
import android.app.Activity
import android.view.MotionEvent
import android.view.WindowManager
import androidx.annotation.WorkerThread
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.ui.ProgressMessageFragment
import com.miberen.mapapp.wizard.ImportLauncher
import com.google.android.material.snackbar.Snackbar
import app.dialogs.EditWaypointDialog
import app.geocode.Place
import kotlin.jvm.internal.Ref
import overlay.RefreshableOverlay
import app.overlay.SearchResultsOverlay
import projection.Projection
import util.ActivityResultHandler
import android.view.SubMenu
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import app.dialogs.EnterNameDialog
import app.geo.DistanceUnits
import android.graphics.Bitmap
import android.net.Uri
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.util.FileBrowseActivity
import dialogs.MapPositionDialog
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import com.miberen.mapapp.R.layout as MapAppResourceIds
import app.geo.FileUtils
import app.geo.GeoMath
import android.os.Parcel
import android.os.Parcelable
import androidx.preference.PreferenceManager
import com.miberen.mapapp.RouteOverlay
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.lists.WaypointListActivity
import waypoints.TrackDatabase

/**
 * Base class for basic map views.
 * Base implementation for map-based activity.
 */
abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadCallback {
    /**
     * State shared by every map screen instance. The click handlers below receive the activity as
     * a parameter because they live in the companion and have no instance of their own.
     */
    companion object {
        /**
         * Applied and cleared in onResume through restoreState, but only on a resume that shows no
         * cache-name message. If such a message is shown, the state stays set and a later resume
         * applies it.
         */
        private var pendingState: ActivityState? = null

        /**
         * Set before a map screen resumes. Passing null cancels a restore that has not happened
         * yet.
         */
        fun setPendingState(state: ActivityState?) {
            pendingState = state
        }

        // map screens created and not yet destroyed: a list opens one of its own over the first
        private var openMapScreens = 0

        // layer info that is shown or applied on the next call of showPendingLayerInfo()
        private var pendingLayerInfo: ActivityState? = null

        /**
         * Replaces any layer info not yet consumed. Because the field is static, the next map
         * screen to resume and call showPendingLayerInfo picks it up, whichever instance that is.
         */
        fun postLayerInfo(layerInfo: ActivityState?) {
            pendingLayerInfo = layerInfo
        }

        /**
         * Flips the opacity view switcher between its two children. Only a move away from child 0
         * loads the seekbar preset from the current tiled overlay's opacity, hides the cached
         * overlay 11 through syncMenuItem and refreshes the map. A move back to child 0 only
         * switches views.
         */
        private fun onOverlayToggle(activity: BaseMapActivity, v: View) {
            // True while child 0 is displayed, so this click moves the switcher to child 1.
            var flippedView = activity.viewSwitcherOverlayOpacity.displayedChild == 0
            activity.viewSwitcherOverlayOpacity.displayedChild = if (flippedView) 1 else 0

            if (flippedView) {
                val to = activity.mapView.getTiledOverlay()
                // With no tiled overlay the seekbar keeps whatever preset it had before.
                if (to != null) {
                    (activity.seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).setPreset(to.opacity)
                }
                // syncMenuItem hides overlay 11 and keeps it in cachedItem. The close button's
                // resetOverlay shows it again through refreshOverlay.
                activity.syncMenuItem()
                activity.mapView.refresh()
            }
        }

        /**
         * Undoes onOverlayToggle: returns to child 0, makes the overlay hidden by syncMenuItem
         * visible again and redraws the map.
         */
        private fun resetOverlay(activity: BaseMapActivity, v: View) {
            activity.viewSwitcherOverlayOpacity.displayedChild = 0
            activity.refreshOverlay()
            activity.mapView.refresh()
        }

        /**
         * Handle clicks on the "North-Up"-Button.
         */
        private fun onNorthUpClick(activity: BaseMapActivity, v: View) {
            // A RemoteException while reading the service flags is logged and the click has no
            // other effect.
            try {
                val ts = activity.trackingService
                // With no bound service, or when BitUtils.hasFlag reports false for mask 5760, the
                // click rotates the map back to north and shows the hint. Otherwise it toggles
                // trackUp.
                if (ts == null
                    || !BitUtils.hasFlag(ts.stateFlags, 5760)
                ) {
                    activity.mapView.setMapRotation(0f)
                    activity.mapView.refresh()

                    // Display a hint for the north-up button.
                    UndoHintHelper.showHint(activity, activity.northUpButton)
                } else {
                    // With a tracking service in one of the flagged states
                    // the track-up behaviour is toggled
                    activity.trackUp = !activity.trackUp
                    // The button's north-up mode is the inverse of trackUp.
                    activity.northUpButton.setNorthUpMode(!activity.trackUp)
                    // The rotation is reset here when track-up is turned off, because
                    // updateLocationAndOverlays sets the heading only while trackUp is true.
                    if (!activity.trackUp) {
                        activity.mapView.setMapRotation(0f)
                        activity.mapView.refresh()
                    }
                }
            } catch (rex: RemoteException) {
                Logger.logException(rex)
            }
        }

        /**
         * Tapping the zoom-scale label opens the zoom slider fragment, but only while the gesture
         * handler reports no active mode.
         */
        private fun onZoomSliderClick(activity: BaseMapActivity, view: View) {
            activity.updateZoomSlider()
        }

        /**
         * Shows the overzoom hint dialog while CheckBoxDialogFragment.shouldShow allows it for
         * 'overzoom_tv_hint'. After the user opts out, the tap leaves overzoom directly.
         */
        private fun onOverzoomTvHintClick(activity: BaseMapActivity, view: View) {
            if (CheckBoxDialogFragment.shouldShow(activity, "overzoom_tv_hint")) {
                val d = CheckBoxDialogFragment()
                val args = Bundle()
                args.putString("title", activity.getString(R.string.overzoom_tv_hint_title))
                args.putString("msg", activity.getString(R.string.overzoom_hint_msg))
                // The same key that shouldShow checks above, so the dialog's checkbox controls
                // whether this branch is taken next time.
                args.putString("pref_key", "overzoom_tv_hint")
                d.arguments = args
                DialogHelper.showDialog(activity, d)
            } else {
                activity.mapView.exitOverzoom()
            }
        }

        /**
         * The location sync button goes through handleBackNavigation. Without an active tracking
         * mode it opens the GPS status dialog; with one it turns follow mode back on.
         */
        private fun onUpButtonClick(activity: BaseMapActivity, v: View) {
            activity.handleBackNavigation()
        }

        /**
         * Opens the right drawer only while the attribution container is visible. showAttribution
         * sets it to GONE for layers without an attribution view, and then the tap does nothing.
         */
        private fun onAttributionClick(activity: BaseMapActivity, view: View) {
            val aCont = activity.attributionContainer
            if (aCont.visibility == View.VISIBLE) {
                activity.drawerLayout.openDrawer(Gravity.RIGHT)
            }
        }

        /**
         * The Snackbar action in onScaleChanged calls this. It shows the dialog without checking
         * the preference first, then clears showOverzoomHint.
         */
        private fun onOverzoomHintClick(activity: BaseMapActivity, view: View) {
            val d = CheckBoxDialogFragment()
            val args = Bundle()
            args.putString("title", activity.getString(R.string.overzoom_hint_title))
            args.putString("msg", activity.getString(R.string.overzoom_hint_msg))
            args.putString("pref_key", "overzoom_hint")
            d.arguments = args
            DialogHelper.showDialog(activity, d)
            activity.showOverzoomHint = false
        }

        /**
         * Target of the 'start_locate_me' intent action, which handleIntent queues through
         * runWhenReady.
         */
        private fun startLocateMe(activity: BaseMapActivity) {
            TrackingHelper.showGpsStatusDialog(activity, activity.trackingService)
        }

        /**
         * Target of the 'start_trackrecord' intent action, which handleIntent queues through
         * runWhenReady.
         */
        private fun startTrackRecord(activity: BaseMapActivity) {
            TrackingHelper.startRecording(activity, activity.trackingService)
        }
    }

    /**
     * A centre and an integer zoom applied together to the map view. computeZoomForBounds and
     * searchCenter return it, and applyCenterResult and showSearchResults use its two values.
     */
    class CenterZoom(val center: GeoPoint2, val zoom: Int)

    /**
     * D-pad directions for panMap. Each one zeroes one axis and sets the sign of the other.
     */
    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Used from API 24 on, as set up in registerNetworkListener. It follows the default network
     * into the map view's offline flag. Only onAvailable also refreshes the map.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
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

    /**
     * Broadcast receiver used below API 24. EXTRA_NO_CONNECTIVITY maps straight to the offline
     * flag, and a missing extra counts as online.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.setOffline(noConnectivity)
        }
    }

    /**
     * onResumeMap calls onMapReady only while this is false and adManager is enabled.
     */
    private var isAttributionShown = false

    /**
     * Set by registerNetworkListener only below API 24. unregisterConnectivityListeners removes it
     * in onDestroy.
     */
    private var connectivityReceiver: BroadcastReceiver? = null

    /**
     * Set only from API 24 on. It is removed from ConnectivityManager in onDestroy.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Holds the current base layer's attribution view. showAttribution replaces its children, and
     * its visibility controls onAttributionClick.
     */
    private lateinit var attributionContainer: LinearLayout

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var toggleOverlayOpacityButton: ImageButton

    private lateinit var closeOverlayOpacityButton: ImageButton

    private lateinit var seekbar: WideSeekbar

    private lateinit var vibrator: Vibrator

    private lateinit var mapTitleView: TextView

    private lateinit var infoText: TextView

    /**
     * Assigned in onCreate and installed as the support action bar. setupToolbar, hideToolbar and
     * isToolbarAnimated animate it through UndoHintHelper.
     */
    lateinit var toolbar: Toolbar

    /**
     * onKeyDown closes the left drawer before the right one. onResumeMap refreshes the legend when
     * the right drawer is open, and key L and menu item 33 open that drawer.
     */
    lateinit var drawerLayout: DrawerLayout

    /**
     * statusContainer, statusPgrBar and statusTV are the same views as infoPanel, progressBar and
     * messageText once onCreate has run. updateStatus is the one that drives them.
     */
    private lateinit var statusContainer: View

    private lateinit var statusPgrBar: AProgressbar

    private lateinit var statusTV: TextView

    /**
     * Shows the map heading and the north-up or track-up mode. onHeadingChanged, the north-up
     * click and applyTrackingFlags all update it.
     */
    private lateinit var northUpButton: NorthUpButton

    internal var navigationDrawerFragment: NavigationDrawerFragment? = null

    /**
     * Found by id in onCreate. While legendRegistered is true it listens to the waypoint, track
     * and route stores, and onDestroy removes those listeners.
     */
    internal var mapLegendFragment: MapLegendFragment? = null

    /**
     * True when the map rotates with the GPS-delta bearing. It starts from
     * 'pref_list_map_orientation' and is saved inverted as 'bkey.map_northup'.
     */
    private var trackUp = true

    /**
     * Prompt created by ServiceLocator in onCreate. When its callback completes, LCFActivity
     * replaces this screen. onDestroy dismisses the prompt.
     */
    private var licenseChecker: LaunchPromptBase? = null

    /**
     * Passed to UnitConverter.getScalebarLength. In updateMapOverlays it chooses between the
     * base-length-plus-offsets path and the computed-length path.
     */
    private var computeScalebarOffset = false

    /**
     * Set after the first followed position that is not a zoom-to-fit one, so the minimum zoom of
     * 12 is enforced a single time.
     */
    private var initialZoomSet = false

    /**
     * Set only when the accuracy zoom really changed the zoom level, so later positions do not
     * keep zooming the map to their accuracy circle.
     */
    private var zoomedToAccuracy = false

    /**
     * Same view as contentView (R.id.contentView). It hosts the overlay state fragment when the
     * layout has no dedicated container, and scheduleDelayedCheck posts its delayed sync on it.
     */
    lateinit var mapContainer: RelativeLayout

    /**
     * Last non-null position from the service. setFollowing jumps to it when follow mode is turned
     * on.
     */
    private var lastLocation: Location? = null

    lateinit var mapView: ScreenTileMapView2

    lateinit var zoomControls: SMZoomControls

    /**
     * Set at the start of onDestroy. showTutorial checks it so that the delayed post from
     * onResumeMap does not add a fragment to a destroyed screen.
     */
    private var destroyed = false

    private var contentView: View? = null

    /**
     * Stored by closeDrawerThen just before the left drawer starts closing.
     */
    var pendingRunnable: Runnable? = null

    /**
     * The first back press sets it and shows the exit hint, and the second stops the service and
     * finishes. onResume clears it, so after leaving and returning two presses are needed again.
     */
    private var exitPending = false

    /**
     * Records that hideDatafieldsIfVisible hid the datafields, so hideDatafield shows them again
     * only in that case.
     */
    private var datafieldPending = false

    /**
     * Overlay 11 as hidden by syncMenuItem. refreshOverlay makes it visible again, and it stays
     * null until syncMenuItem finds that overlay.
     */
    private var cachedItem: Overlay? = null

    /**
     * onScaleChanged stores here the time of the last overzoom Snackbar and waits 15 s before
     * showing another one.
     */
    private var lastLocationTime = 0L

    /**
     * panMap compares the current time with it: a pan within 500 ms of the previous one uses the
     * smaller step.
     */
    private var lastPanTime = 0L

    private var hasLogFile = false

    /**
     * Inflated from R.id.datafield_c_stub on first use by inflateDatafieldContainer. It is null
     * until a tracking mode or a datafield request needs it.
     */
    private var datafieldContainer: OnMapDatafieldContainer? = null

    /**
     * Highest overzoom step that has already produced the Snackbar. Only a larger step shows the
     * Snackbar again.
     */
    private var lastOverZoomStep = 0

    /**
     * LayerRepository singleton assigned in onCreate. It resolves layer ids to TiledMapLayer
     * objects and has this activity as its callback until onDestroy.
     */
    lateinit var layerManager: LayerRepository

    /**
     * Height in pixels of the datafield row, read from the stub's layout params. updateMapOverlays
     * adds it to the scalebar's room while datafields are visible.
     */
    private var containerSize = 0f

    /**
     * Evaluated on each access, so service callbacks arriving before onCreate created the manager
     * see null and skip their overlay work.
     */
    private val overlayManager: MapOverlayManager? get() = layerManager2

    /**
     * Extra pixels that updateMapOverlays adds to the scalebar's requested maximum length.
     */
    private var extraOffsetPx = 0f

    private val mapInteractions: TileMapInteractions? get() = gestureHandler

    private var isStarted = false

    /**
     * True while the legend fragment listens to the stores. onDestroy removes those listeners and
     * clears it.
     */
    internal var legendRegistered = false

    /**
     * Whether the tracking service is bound. releaseTrackingState unbinds only while it is true,
     * because unbindService throws IllegalArgumentException for a connection that is not bound.
     */
    private var serviceBound = false

    private var lastUpdateTime = 0L

    private lateinit var locationSyncButton: FadeButton

    /**
     * False until onResumeMap finishes. While it is false, runWhenReady puts work into layerList
     * instead of running it.
     */
    private var mapLoaded = false

    /**
     * onCreate sets it from handleIntent's result. applyTrackingFlags uses it to choose which
     * sync-button animation to run, stopFollowingIfFlagged requires it, and updateAutoCenter only
     * clears it.
     */
    private var autoCenter = true

    private var overlayEnabled = false

    /**
     * Base layer shown before switchMapLayer opened the offline dialog. It is saved as
     * 'bkey.prev.layer.id', and the dialog's action 2313 switches back to it.
     */
    private var prevLayerId: Long = -1L

    /**
     * keyOrDefault maps a tracking mode to the preference that allows datafields in that mode.
     */
    private val trackingHelper = DefaultModeKeys()

    /**
     * Work requested before the map loaded, mostly intent actions. onResumeMap runs the items in
     * the order they were added and then clears the list.
     */
    private val layerList = ArrayList<Runnable>()

    /**
     * While true, each position recentres the map. A touch can clear it through
     * stopFollowingIfFlagged; the sync button and key C can set it again.
     */
    private var followLocation = true

    private var rotateWithHeading = true

    /**
     * A constant true, so updateLocationAndOverlays passes every bearing through deltaSmoother
     * before rotating the map.
     */
    private val smoothHeading: Boolean = true

    /**
     * Built with the argument 5. Each GPS-delta bearing goes in, and the value it returns becomes
     * the map heading.
     */
    private val deltaSmoother = RunningHeadingAverage(5)

    private val mapViewModel: MapViewModel by viewModels()

    private val layerViewModel: LayerViewModel by viewModels()

    /**
     * On connect it casts the binder, registers trackingCallback, sets serviceBound and brings the
     * screen in line with the service flags. serviceBound is set here too, which covers a bind
     * started from menu item 2 rather than from onResume.
     */
    private val trackingServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The cast expects the service's TrackingBinder; any other binder throws
            // ClassCastException.
            trackingService = binder as TrackingService.TrackingBinder
            try {
                trackingService?.registerCallback(trackingCallback)
            } catch (remoteException: RemoteException) {
                Logger.report(remoteException)
            }
            // Once the service is reachable, updateTrackingState applies its current flags and may
            // schedule the delayed check.
            serviceBound = true
            updateTrackingState()
        }

        // Runs when the service's process goes away. unregisterCallback may fail with
        // RemoteException then, which is reported and otherwise ignored.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.unregisterCallback(trackingCallback)
            } catch (remoteException: RemoteException) {
                Logger.report(remoteException)
            }
            // serviceBound stays true because an Android binding survives a service crash, and
            // onServiceConnected runs again when the service comes back.
            trackingService = null
        }
    }

    /**
     * Callbacks from the tracking service. onLocationUpdate is the only path that passes zoomToFit
     * as true, and track points keep the default false.
     */
    private val trackingCallback = object : TrackingServiceCallback.Stub() {
        override fun onLocationUpdate(location: Location?, p: LocationUpdate?) {
            updateLocationAndOverlays(location, p, false, true)
        }

        // Hands the new route point to the overlay manager, if it exists.
        override fun onStateChanged(newRoutePoint: GeoPoint) {
            val pb = overlayManager
            pb?.updateRoutePoint(newRoutePoint)
        }

        // Progress is posted to the UI thread, where current and max go to updateViewport.
        override fun onProgress(current: Int, max: Int) {
            runOnUiThread { updateViewport(current, max) }
        }

        // isTrackPoint tells the overlay manager whether this position belongs to the recorded
        // track.
        override fun onTrackPoint(loc: Location, p: LocationUpdate?, isTrackPoint: Boolean) {
            updateLocationAndOverlays(loc, p, isTrackPoint)
        }

        // Navigation info is dropped while NetworkChecker.isActive reports false for this screen.
        // Otherwise both the overlay manager and the gesture handler receive it.
        override fun onTrackInfo(navigationUpdateInfo: NavState) {
            if (NetworkChecker.isActive(this@BaseMapActivity)) {
                val pb = overlayManager
                pb?.updateNavigation(navigationUpdateInfo)
                val ug = mapInteractions
                ug?.updateNavigationInfo(this@BaseMapActivity, navigationUpdateInfo)
            }
        }
    }

    private val tmpRectF = RectF()

    private val tmpRect = Rect()

    private val layerRepository: LayerRepository by lazy { LayerRepository.getInstance(applicationContext) }

    /**
     * Lazy singleton. onNameChosen reads RouteInfo records from it, showRouteOnMap uses it
     * indirectly, and onDestroy removes the legend's listener from it.
     */
    val routeDatabase: RouteDatabase by lazy { RouteDatabase.getInstance(applicationContext) }

    /**
     * Keyboard shortcuts, used by onKeyDown for keys it does not handle itself. It returns true
     * for a consumed key, so the superclass does not see it. C recentres only when not already
     * following.
     */
    private fun handleShortcutKey(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_C -> if (!followLocation) setFollowing(true)
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R -> super.toggleRecording()
            KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_N -> TrackingHelper.showGpsStatusDialog(this, trackingService)
            KeyEvent.KEYCODE_T -> openTripMaster()
            KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_NUMPAD_ADD -> mapView.zoomIn(null)
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> mapView.zoomOut(null)
            // D-pad keys pan a quarter of the map's size, or a sixteenth when pressed again within
            // 500 ms (see panMap).
            KeyEvent.KEYCODE_DPAD_UP -> panMap(Direction.UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> panMap(Direction.DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> panMap(Direction.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> panMap(Direction.RIGHT)
            else -> return false
        }
        return true
    }

    /**
     * Undoes registerNetworkListener in onDestroy. Whichever of the two fields is null was not
     * registered, so only the other one is removed.
     */
    private fun unregisterConnectivityListeners() {
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        // The same API 24 split as registerNetworkListener, which registers the callback only from
        // that level on.
        if (Build.VERSION.SDK_INT >= 24) {
            val callback = networkCallback
            if (callback != null) {
                val systemService = getSystemService(Context.CONNECTIVITY_SERVICE)
                (systemService as ConnectivityManager).unregisterNetworkCallback(callback)
            }
        }
    }

    private fun showTrackingInfo() {
        TrackingHelper.showGpsStatusDialog(this, trackingService)
    }

    /**
     * Applies an ActivityState. A base layer replaces the map unless it is already shown, and an
     * overlay replaces the tiled overlay. A bbox, if given, is centred and zoomed one level closer
     * than the fitting zoom: a fitting zoom of 11 ends at 12.
     */
    private fun restoreState(state: ActivityState) {
        val manager = LayerRepository.getInstance(this)
        if (!state.isOverlay) {
            val tiledMapLayer = mapView.tiledMapLayer
            // An identical base layer is not switched again, which avoids switchMapLayer
            // dismissing open dialogs and checking the cache for a layer that did not change.
            if (!(tiledMapLayer != null && tiledMapLayer.id == state.layerId)) {
                // An unknown id gives null and leaves the current base layer as it is.
                val layer = manager.getTiledMapLayer(this, state.layerId)
                if (layer != null) {
                    switchMapLayer(layer, false)
                }
            }
        } else {
            val layer = manager.getTiledMapLayer(this, state.layerId)
            if (layer != null) {
                setOverlayLayer(layer)
            }
        }
        val bbox = state.bbox
        if (bbox != null) {
            val zoomLevel = mapView.getZoomLevelToFit(bbox)
            mapView.setMapCenter(bbox.getCenter())
            mapView.zoomTo(zoomLevel + 1)
        }
        mapView.refresh()
    }

    /**
     * Shows the datafields while a mode is active, unless that mode's preference (default key
     * 'cb.df.record') is turned off. In that case show becomes false and the datafields are hidden
     * even while tracking.
     */
    private fun onRecordModeChanged(requestCode: Int, enabled: Boolean, mode: DefaultModeKeys.Mode) {
        var show = enabled
        if (show) {
            val prefKey = trackingHelper.keyOrDefault(mode, "cb.df.record")
            if (getDefaultPrefs().getBoolean(prefKey, true)) {
                onTrackingModeChanged(mode)
            } else {
                show = false
            }
        }
        applyDatafieldVisibility(show)
    }

    /** True if the bits selected by [mask] differ between both values. */
    private fun flagsDiffer(oldFlags: Int, newFlags: Int, mask: Int): Boolean {
        // Example with mask 6: old 4 and new 6 give 4 versus 6, so true; old 2 and new 3 give 2
        // versus 2, so false.
        return (oldFlags and mask) != (newFlags and mask)
    }

    /**
     * Central handler for service positions. The overlay manager receives the update first. With a
     * location, the map may zoom to fit its accuracy, then either recentres and rotates while
     * following or shows the sync button when not following. The early return while finishing
     * keeps a late callback from touching a closing map.
     */
    private fun updateLocationAndOverlays(
        location: Location?,
        update: LocationUpdate?,
        isTrackPoint: Boolean = false,
        zoomToFit: Boolean = false
    ) {
        if (isFinishing) {
            return
        }
        val manager = overlayManager
        manager?.updateLocation(location, update, isTrackPoint)
        if (location != null) {
            lastLocation = location
            // Zoom-to-fit requires all of these: the call came from onLocationUpdate, the
            // locate-me workflow preference is 'pref_wf_zoom_to_fit', no accuracy zoom has
            // happened yet, follow mode is on, the position has an accuracy, and the map has been
            // laid out (width above 0).
            if (zoomToFit && getDefaultPrefs().getString("pkey_wf_locate_me", "pref_wf_do_nothing") == "pref_wf_zoom_to_fit" &&
                !zoomedToAccuracy && followLocation && location.hasAccuracy() && mapView.width > 0
            ) {
                // The extent is the diameter of the accuracy circle, so the whole circle fits: an
                // accuracy of 50 m asks for a 100 m by 100 m area.
                val extent = location.accuracy * 2
                val zoomLevel = mapView.getZoomLevelForExtent(extent, extent)
                // zoomedToAccuracy is set only when the zoom really changes. If the map is already
                // at that level, the next position from onLocationUpdate tries again.
                if (mapView.zoomLevel != zoomLevel) {
                    setZoomLevel(zoomLevel)
                    zoomedToAccuracy = true
                }
            }
            if (followLocation) {
                // The map rotates only in track-up mode and only for GPS-delta updates, which
                // carry the bearing used here.
                if (trackUp && update != null && update.source == LocationUpdate.Source.GPS_DELTA) {
                    if (smoothHeading) {
                        // The running average returns the smoothed heading. The raw bearing is not
                        // applied in this branch.
                        val heading = deltaSmoother.addAngle(update.bearing)
                        mapView.setHeading(heading, false)
                    } else {
                        mapView.setHeading(update.bearing, false)
                    }
                }
                mapView.setMapCenter(location)
                // On the first ordinary position while following, a zoom below 12 is raised to 12:
                // zoom 8 becomes 12 and zoom 15 stays. Zoom-to-fit calls leave this step to the
                // accuracy logic.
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
            // An update without a location still redraws the map, so the overlay manager's new
            // state becomes visible.
            mapView.postInvalidate()
        }
    }

    private fun showNorthUpButton() {
        UndoHintHelper.fadeIn(this, northUpButton)
    }

    /**
     * Does nothing when the mode is unchanged. Turning follow mode on jumps to lastLocation right
     * away instead of waiting for the next position. The sync button's text changes only when the
     * gesture handler enables the matching text.
     */
    private fun setFollowing(follow: Boolean) {
        if (followLocation != follow) {
            followLocation = follow
            if (follow && lastLocation != null) {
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
        // overlay 11 is the scalebar, made on the first call
        manager?.getOverlay(11)
        manager?.setOverlayValue(11, scalebarLength)
    }

    private fun showLocationSyncButton() {
        showViewOnUiThread(locationSyncButton)
    }

    /**
     * A layer without an attribution view sets the container to GONE, which also makes
     * onAttributionClick stop opening the right drawer.
     */
    private fun showAttribution(layer: TiledMapLayer) {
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

    /**
     * Picks the status panel from the flags. Mask 54 shows R.string.status_busy with an
     * indeterminate progress bar; mask 256 shows R.string.status_notice without the bar; otherwise
     * the panel fades out if it is shown. The mask 54 check comes first when both apply.
     */
    private fun updateStatus(flags: Int) {
        if (BitUtils.hasFlag(flags, 54)) {
            statusTV.setText(R.string.status_busy)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.VISIBLE
            statusPgrBar.isIndeterminate = true
            UndoHintHelper.fadeIn(this, statusContainer)
        } else if (BitUtils.hasFlag(flags, 256)) {
            statusTV.setText(R.string.status_notice)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.GONE
            UndoHintHelper.fadeIn(this, statusContainer)
        } else {
            if (statusContainer.visibility != View.GONE) {
                UndoHintHelper.fadeOut(this, statusContainer)
            }
        }
    }

    /** Adjusts the scalebar's maximum length to the space left around it. */
    private fun updateMapOverlays() {
        // Nothing is adjusted until the scalebar overlay, id 11, exists.
        if (overlayManager?.hasOverlay(11) == true) {
            // This cast throws if the overlay registered under this id is not a ScaleBarOverlay.
            val scalebar = overlayManager?.getOverlay(11) as ScaleBarOverlay
            // A null container counts as no visible datafields.
            val datafieldsVisible = datafieldContainer?.hasVisibleDatafields() == true
            // Without computeScalebarOffset, the maximum is the base length plus the datafield row
            // (when visible) plus extraOffsetPx. Example: base 120 px, visible row of 80 px and
            // offset 0 give 200 px. The map refreshes only when setMaxLengthInPix reports a
            // change. With the flag set, UnitConverter computes the length instead, unless the
            // fixed_scalebar_length resource is true.
            if (!computeScalebarOffset) {
                val requested = scalebar.getBaseLengthInPix() + (if (datafieldsVisible) containerSize else 0f) + extraOffsetPx
                if (scalebar.setMaxLengthInPix(requested)) mapView.refresh()
            } else if (!resources.getBoolean(R.bool.fixed_scalebar_length) &&
                scalebar.setMaxLengthInPix(UnitConverter.getScalebarLength(this, mapView, computeScalebarOffset))
            ) {
                mapView.refresh()
            }
        }
    }

    /**
     * With z1 true, the 'frg_toverlay_state' fragment is added if it is missing, or told about the
     * layer if it exists and layer is not null. With z1 false an existing fragment is removed. It
     * goes into R.id.overlay_state_container when the layout has one, otherwise into mapContainer.
     */
    private fun applyMapLayer(z1: Boolean, layer: TiledMapLayer?) {
        val supportFragmentManager = supportFragmentManager
        val fragment = supportFragmentManager.findFragmentByTag("frg_toverlay_state")
        if (z1) {
            val fragmentContainerView = mapContainer.findViewById<View>(R.id.overlay_state_container)
            val aContainerId = (fragmentContainerView ?: mapContainer).id
            if (fragment == null) {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
                    .add(aContainerId, OverlayStateFragment(), "frg_toverlay_state")
                    .commit()
            } else if (layer != null) {
                (fragment as OverlayStateFragment).setLayer(layer)
            }
        } else if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * When the check_tracking_on_start resource is true and the service is bound, started and
     * reports flags 0, the screen syncs with the service again 1.5 s later through syncSettings.
     */
    private fun scheduleDelayedCheck() {
        if (resources.getBoolean(R.bool.check_tracking_on_start) && serviceBound && isStarted && trackingService != null) {
            val binder = trackingService
            if (binder != null && binder.stateFlags == 0) {
                mapContainer.postDelayed({ syncSettings() }, 1500L)
            }
        }
    }

    /**
     * Overlay manager of the map. It is created in onCreate right after the map view and released
     * in onDestroy, so most callers reach it with ?. and skip their work while it is null.
     */
    private var layerManager2: MapOverlayManager? = null

    /**
     * applyTrackingFlags enables it when a bit of mask 2112 appears and disables it when those
     * bits clear.
     */
    private var modeToggle: ModeToggle? = null

    /**
     * tvZoomScale shows the base scale factor and tvOverZoom the overzoom step (see
     * applyZoomScale).
     */
    private lateinit var tvZoomScale: TextView

    private lateinit var tvOverZoom: TextView

    /**
     * Copied from the toolbar-at-bottom preference. In portrait it places the datafield popups at
     * the top instead of the bottom.
     */
    private var darkTheme = false

    /**
     * Gate for isTrackingRouteActive. While it is false, that check reports false without asking
     * the service.
     */
    private var recordingCheckEnabled = false

    /**
     * Switcher and seekbar for the tiled overlay's opacity. updateOverlayOpacityBar shows them
     * only for layers of type BaseLayerAndOverlay.
     */
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher

    private lateinit var seekbarOverlayOpacity: WideSeekbar

    // true while a mode is active in which the map follows the location
    private var trackingActive = false

    /**
     * Turns the service flags into screen state. It picks a tracking mode, updates the overlays,
     * the status panel, the datafields, the mode toggle, the sync and north-up buttons, the menu
     * and the volume stream. applyTrackingServiceFlags passes 0 as oldFlags, so any set bit of
     * mask 2112 counts as a change there.
     */
    private fun applyTrackingFlags(stateFlags: Int, oldFlags: Int) {
        // An open track submenu is closed before invalidateOptionsMenu below rebuilds the menu.
        trackSubMenu?.close()

        // trackingActive is recomputed on every call, so a mode that the flags no longer report
        // turns it off.
        trackingActive = false
        var currMode = DefaultModeKeys.Mode.Undefined

        // The overlay manager receives both the new and the old flags, together with the service.
        layerManager2?.onTrackingServiceUpdate(trackingService, stateFlags, oldFlags)

        // Mask 128 selects Track mode. stateByFlags also decides below whether the service's last
        // location is pushed.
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
        // Masks 512, 1024, 2048 and 4096 are checked in this order and the first match wins. Goto
        // and Route replace a Track mode set above.
        if (BitUtils.hasFlag(stateFlags, 512)) {
            currMode = DefaultModeKeys.Mode.Goto
            trackingActive = true
            stateByFlags = true
        } else if (BitUtils.hasFlag(stateFlags, 1024)) {
            currMode = DefaultModeKeys.Mode.Route
            // In Route mode a zoom below 16 is raised to 16, but only when the base layer's
            // minimum zoom is at least 16.
            if (mapView.zoomLevel < 16) {
                val tiledMapLayer = mapView.tiledMapLayer
                if (tiledMapLayer != null && tiledMapLayer.minZoom >= 16) {
                    setZoomLevel(16)
                }
            }
            trackingActive = true
            stateByFlags = true
        } else if (BitUtils.hasFlag(stateFlags, 2048)) {
            // Mask 2048 only requests the last location and sets no mode.
            requestLocation = true
        } else if (BitUtils.hasFlag(stateFlags, 4096)) {
            currMode = DefaultModeKeys.Mode.LocateMe
            trackingActive = true
            // LocateMe makes the datafields show through mode, but it does not push the last
            // location, because stateByFlags stays unchanged.
            mode = true
        }

        // The service's last location goes through the normal update path, so the map shows the
        // new mode at once. A RemoteException is logged.
        if (stateByFlags || requestLocation) {
            try {
                trackingService?.lastLocation?.also { loc ->
                    updateLocationAndOverlays(loc, null, false)
                }
            } catch (e: RemoteException) {
                Logger.logError(e)
            }
        }

        // The raw flags fill the requestCode slot. Datafields show for Track, Goto, Route and
        // LocateMe.
        onRecordModeChanged(stateFlags, stateByFlags || mode, currMode)

        // Reacts only when the bits of mask 2112 change, so repeated updates in the same state do
        // not show the navigation overlay again.
        if (flagsDiffer(stateFlags, oldFlags, 2112)) {
            if (BitUtils.hasFlag(stateFlags, 2112)) {
                modeToggle?.enable()
                trackingActive = true
                // navigation started: its route on the map and the navigation panel
                mapInteractions?.showNavigationOverlay()
            } else {
                modeToggle?.disable()
            }
        }

        // The menu is rebuilt because onCreateOptionsMenu takes its items and titles from the
        // current flags.
        invalidateOptionsMenu()

        // While a mode is active, the location sync button is shown with the undo-hint animation
        // (autoCenter) or faded in (no autoCenter), and the north-up button fades in with
        // trackUp's mode. Without a mode, only the undo-hint variant runs.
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

        // With 'cb_beep_on_fix' on, the volume keys control the ring stream while the flags are 0
        // and the notification stream while any flag is set.
        if (getDefaultPrefs().getBoolean("cb_beep_on_fix", true)) {
            volumeControlStream = if (stateFlags == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION
        }
    }

    /**
     * Only views that are not GONE are handled. The work is posted to the UI thread because
     * callers include the tracking service callback path.
     */
    private fun showViewOnUiThread(view: View) {
        if (view.visibility != View.GONE) {
            runOnUiThread {
                UndoHintHelper.showUndoHint(this@BaseMapActivity, view)
            }
        }
    }

    /**
     * Fits the map to a file-based layer's bounds, clamped to that layer's zoom range. A null
     * layer does nothing.
     */
    private fun centerOnLocation(target: FileBasedMapLayer?) {
        if (target != null) {
            zoomToBbox(target.getBounds(), target.minZoom, target.maxZoom)
        }
    }

    /**
     * Example: scale 1.5 and overZoom 2 show '1.5x' and '+2'. A scale of 1 or below sets the label
     * to INVISIBLE, which keeps its layout space, and a step of 0 does the same for the step
     * label.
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
     * Turns autoCenter off once the service reports any flag. A RemoteException counts as not
     * tracking. Nothing here turns autoCenter back on.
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
     * Checks mask 384 only while recordingCheckEnabled is true. Without a service the flags count
     * as 0.
     */
    private fun isTrackingRouteActive() =
        if (recordingCheckEnabled) {
            BitUtils.hasFlag(trackingService?.stateFlags ?: 0, 384)
        } else {
            false
        }

    /**
     * Exit gate for the back key. While a mode is active and power-save mode is on, it shows the
     * battery-usage dialog and returns false, so the exit waits. Without a service, or after a
     * logged RemoteException, it returns true.
     */
    private fun checkPermissions(): Boolean {
        if (trackingService == null) return true

        try {
            val flags = trackingService?.stateFlags ?: 0
            val checks = flags != 0 && BatteryUsageDialogFragment.isPowerSaveMode2(this)
            if (checks) {
                DialogHelper.showDialog(this@BaseMapActivity, BatteryUsageDialogFragment())
                return false
            }
        } catch (e: RemoteException) {
            Logger.logError(e)
        }

        return true
    }

    /**
     * Builds the track overlay on the Default dispatcher, then on the main thread removes the
     * progress fragment. When defaultPrefs is true it zooms to the returned bounds one level
     * further out (delta -1). priority is passed on as the segment index. Without an overlay
     * manager it returns at once.
     */
    private fun loadTrackOverlay(trackID: Long, priority: Int, defaultPrefs: Boolean) {
        val overlayMgr = layerManager2 ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val bbox = withContext(Dispatchers.Default) {
                buildTrackOverlay(this@BaseMapActivity, overlayMgr, trackID, priority, defaultPrefs)
            }
            // isContextValid is checked because the activity may have gone while the background
            // work ran.
            if (NetworkChecker.isContextValid(this@BaseMapActivity)) {
                removeProgressFragment()
                if (defaultPrefs) {
                    if (bbox != null) {
                        zoomToLayerExtent(bbox, -1)
                    }
                }
                mapView.invalidate()
            }
        }
    }

    /**
     * Runs DeleteItemsCoroutine on the Default dispatcher with the ids. When it returns a
     * non-empty list, applyCenterResult centres the map on those waypoints.
     */
    private fun fetchTrackPoints(trackIDs: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            val trackPoints = withContext(Dispatchers.Default) {
                DeleteItemsCoroutine(this@BaseMapActivity, trackIDs)
            }
            if (!trackPoints.isNullOrEmpty()) applyCenterResult(trackPoints)
        }
    }

    /**
     * Adds each track to the track overlay off the main thread. When updateCurrentLoc is true it
     * then zooms to their combined bounds one level further out. An empty id list or a missing
     * overlay manager returns at once.
     */
    private fun refreshTracks(trackIDs: LongArray, updateCurrentLoc: Boolean) {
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
                        zoomToLayerExtent(bbox, -1)
                    }
                }
                mapView.invalidate()
            }
        }
    }

    /**
     * Toggle behaviour: the overlay already shown is removed, any other layer replaces it, and
     * null clears it. It returns whether an overlay is now set, and every path resets the view.
     * Example: overlay 5 shown and layer 5 passed clears it and returns false; layer 7 passed
     * shows 7 and returns true.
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
        } else if (tiledOverlay.id != layer?.id) {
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

    /**
     * Null returns at once. Otherwise a progress message is shown, the centre and zoom are
     * computed from the waypoints off the main thread, the progress is removed, and the map moves
     * if the activity is still valid and a result exists.
     */
    private fun applyCenterResult(centerData: ArrayList<Waypoint>?) {
        centerData ?: return

        CoroutineScope(Dispatchers.Main).launch {
            showProgressMessage(null)

            val centerZoom = withContext(Dispatchers.Default) {
                BuildOverlayCoroutine(this@BaseMapActivity, centerData)
            }
            removeProgressFragment()

            if (NetworkChecker.isContextValid(this@BaseMapActivity) && centerZoom != null) {
                mapView.setMapCenter(centerZoom.center)
                mapView.setZoomLevel(centerZoom.zoom)
                mapView.invalidate()
            }
        }
    }

    /**
     * Fades the location sync button in when it is not visible, unlike showLocationSyncButton,
     * which uses the undo-hint animation.
     */
    private fun showSyncButton() {
        animateNorthUpButton(locationSyncButton)
    }

    /**
     * True without a service or when the flags are 0. A RemoteException is logged and also gives
     * true.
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

    /**
     * Inflates the datafield stub once, because a ViewStub can be inflated only one time. It sizes
     * the stub from OnMapDatafieldContainer.metricsFor: width in landscape, height in portrait.
     */
    private fun inflateDatafieldContainer() {
        if (datafieldContainer != null) return

        val stub = findViewById<ViewStub>(R.id.datafield_c_stub)
        val lp = stub.layoutParams as ViewGroup.MarginLayoutParams
        val landscape = resources.getBoolean(R.bool.isLandscape)
        val size = OnMapDatafieldContainer.metricsFor(this@BaseMapActivity)
        // The top margin is applied before inflation, so the inflated container inherits it.
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.datafield_top_margin)
        if (landscape) {
            lp.width = size.size
        } else {
            lp.height = size.size
            // the compass, the location-sync button under it and the overlay's label stand below the row of fields
            (northUpButton.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.datafield_c_stub)
            (findViewById<View>(R.id.overlay_state_container).layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.datafield_c_stub)
        }
        // Read after the portrait branch set the height. In landscape it is whatever height the
        // layout declared.
        containerSize = lp.height.toFloat()
        datafieldContainer = stub.inflate() as OnMapDatafieldContainer
        // Popups go left in landscape, to the top when the toolbar sits at the bottom (darkTheme),
        // and to the bottom otherwise.
        datafieldContainer?.setPositionInfo(
            when {
                landscape -> UndoHintHelper.PopupPosition.Left
                darkTheme -> UndoHintHelper.PopupPosition.Top
                else -> UndoHintHelper.PopupPosition.Bottom
            }
        )

        datafieldContainer?.setOnClickListener { openTripMaster() }

        // Shown at once. On phones setDatafieldsVisible also resizes the scalebar to the remaining
        // room.
        setDatafieldsVisible(true)
    }

    private fun handleBackNavigation() {
        if (!trackingActive) {
            TrackingHelper.showGpsStatusDialog(this@BaseMapActivity, trackingService)
        } else {
            setFollowing(true)
        }
    }

    /**
     * The bar appears only for layers of type BaseLayerAndOverlay, labelled with the layer title
     * and set to its opacity. Other layers and null hide the whole switcher.
     */
    private fun updateOverlayOpacityBar(layer: TiledMapLayer?) {
        if (layer != null && layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
            seekbarOverlayOpacity.setLabel(layer.getTitle(this@BaseMapActivity))
            (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).currentValue = layer.opacity
            viewSwitcherOverlayOpacity.visibility = View.VISIBLE
        } else {
            viewSwitcherOverlayOpacity.visibility = View.GONE
        }
    }

    /**
     * Wraps showSearchResults with its default title, for the runWhenReady queue.
     */
    private fun createSearchRunnable(searchResults: ArrayList<Place>): Runnable =
        Runnable { showSearchResults(searchResults) }

    /** Waypoints shown as search results keep their name and position. */
    private fun toPlaces(waypoints: List<Waypoint>): List<Place> =
        waypoints.map { Place("", it.name ?: "", it.latitude, it.longitude) }

    private var drawerFragment: NavigationDrawerFragment? = null

    private var showOverzoomHint = false

    /**
     * Created in onCreate with this activity. It handles touches, bottom sheets, modes, navigation
     * results and saved state, and other classes can read it but not replace it.
     */
    var gestureHandler: TileMapInteractions? = null
        private set

    private var initialized = false

    private var fadeButton: FadeButton? = null

    /**
     * Wraps applyCenterResult for the runWhenReady queue.
     */
    private fun createWPointsRunnable(list: ArrayList<Waypoint>): Runnable {
        return Runnable {
            applyCenterResult(list)
        }
    }

    /**
     * Load the bounding box of the waypoints with the given IDs and zoom to it.
     */
    private fun loadWaypointsById(ids: LongArray) {
        // Without the overlay manager there is nothing to add the waypoints to.
        val mgr = layerManager2 ?: return

        CoroutineScope(Dispatchers.Main).launch {
            // loadBoundsFor also adds the waypoints to the label overlay before it returns their
            // bounds.
            val bbox = withContext(Dispatchers.Default) { loadBoundsFor(mgr, ids) }
            if (NetworkChecker.isAlive(this@BaseMapActivity)) {

                bbox?.let {
                    zoomToLayerExtent(it, -1)
                }

                // A single id selects that waypoint unless the flags match mask 3168. Several ids
                // close any open bottom sheet instead.
                if (ids.size == 1) {
                    // Without a bound service, the single waypoint is not selected.
                    trackingService?.let { ts ->
                        // Select the single waypoint unless the tracking service reports one of these states
                        if (!BitUtils.hasFlag(ts.stateFlags, 3168)) {
                            gestureHandler?.selectWaypoint(ids.first())
                        }
                    }
                } else {
                    gestureHandler?.dismissBottomSheet()
                }
            }
        }
    }

    private fun createWPointIdsRunnable(ls: LongArray): Runnable {
        return Runnable { fetchTrackPoints(ls) }
    }

    /**
     * Shows createDialog()'s fragment under the tag 'layerToggle', which the back key removes
     * through removeFragmentsByTag.
     */
    private fun showLayerToggle() {
        DialogHelper.showDialogWithTag(this, createDialog(), "layerToggle")
    }

    /**
     * Null or empty arrays do nothing. Otherwise refreshTracks reads the ids from the track store
     * and, when centerMap is true, fits the map to them.
     */
    private fun applyRouteIds(ids: LongArray?, centerMap: Boolean) {
        if (ids == null || ids.isEmpty()) {
            return
        }
        refreshTracks(ids, centerMap)
    }

    /**
     * Removes the first fragment found, checking the tags in argument order, and stops there.
     * Example: with both 'emb.frag' and 'dialog' present, one back press removes 'emb.frag' and
     * the next removes 'dialog'.
     */
    private fun removeFragmentsByTag(vararg tag: String): Boolean {
        val fm = supportFragmentManager
        for (s in tag) {
            val zf = fm.findFragmentByTag(s)
            if (zf != null) {
                fm.beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit)
                    .remove(zf).commit()
                return true
            }
        }
        return false
    }

    /**
     * Fades in any view that is not already VISIBLE, on the UI thread. It is used for both the
     * north-up button and the location sync button.
     */
    private fun animateNorthUpButton(nUp: View) {
        if (nUp.visibility != View.VISIBLE) {
            runOnUiThread {
                UndoHintHelper.fadeIn(this, nUp)
            }
        }
    }

    /**
     * Pan the map by a quarter of its size, or by a sixteenth without
     * animation if the previous pan was within the last 500 ms.
     */
    private fun panMap(d: Direction) {
        // A 500 ms window between pans.
        val mp = 1000L / 2
        val now = System.currentTimeMillis()
        // True for the first press or after a pause. Repeated presses inside the window give finer
        // steps.
        val bigP = now - lastPanTime > mp

        // Example: a 1080 by 1920 px map moves 270 by 480 px on a large step and 67.5 by 120 px on
        // a small one. The direction then zeroes one axis and sets the sign of the other.
        val div = if (bigP) 4f else 16f
        var x = mapView.width / div
        var y = mapView.height / div

        when (d) {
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

        // panBy redraws the map, the first (large) step as well as the small ones.
        mapView.panBy(x, y)

        // Stored after each pan, so a held key keeps taking the small step.
        lastPanTime = now
    }

    /**
     * Display the zoom-slider fragment.
     */
    private fun updateZoomSlider(): Boolean {
        // A null gesture handler gives false, the same as an active mode.
        if (gestureHandler?.hasActiveMode() == false) {
            val tag = "zscl"
            val fm = supportFragmentManager

            // Added only once. The tag lets the back key and a map touch remove it.
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction()
                    .add(rootView.id, ZoomUndoFragment(), tag)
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
        // Returns true when the intent was taken. onCreate stores the result in autoCenter, while
        // onNewIntent ignores it. Most branches queue their work with runWhenReady so it runs
        // after the map has loaded.
        val extras = intent.extras

        // The 'as_action' extra is checked first and works even without ACTION_VIEW.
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

        // Everything below requires ACTION_VIEW.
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
                // The waypoint name comes from the parsed URI's 'qname' extra, with 'geo' as the
                // fallback.
                val pName = if (pExtras?.containsKey("qname") == true)
                    pExtras.getString("qname")
                else
                    "geo"

                // A single waypoint with id -1 and zoom 14 is centred through applyCenterResult.
                val wp = Waypoint(-1, pName ?: "", geoPoint, -1).apply { zoomLevel = 14 }
                val list = arrayListOf(wp)
                runWhenReady(createWPointsRunnable(list))
                return true
            }
        } else {
            Logger.i("parseIntent: what $what")
            when (what) {
                "com.miberen.view.bbox" -> {
                    // extras is not null here, because what was read from it and matched this
                    // branch.
                    extras!!
                    if (extras.containsKey("bbox")) {
                        runWhenReady {
                            zoomToBundleBBox(extras)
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
                    // Returns true even for an empty list, so the intent counts as handled without
                    // moving the map.
                    val list = AppHelper.getWaypointsFromIntent(intent)
                    if (list?.isNotEmpty() == true) {
                        runWhenReady(createWPointsRunnable(list))
                    }
                    return true
                }

                "com.miberen.view.wpoints_ids" -> {
                    // A missing or empty 'wps_ids' extra returns false, unlike most branches here.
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
                    val results = intent.getParcelableArrayListExtra<Place>("searchResults")
                    if (results?.isNotEmpty() == true) {
                        runWhenReady(createSearchRunnable(results))
                    }
                    return true
                }

                "measurement" -> {
                    // extras is not null here for the same reason as in the bbox branch. Id -1
                    // means no measurement, and nothing is queued.
                    val mId = extras!!.getLong("measure_info_id", -1L)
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
                    // Both the track id and the segment index must be present. The segment becomes
                    // loadTrackOverlay's priority argument, and 'centerMapOnTrack' (default true)
                    // decides whether the map zooms to it.
                    val trackId = intent.getLongExtra("trackId", -1L)
                    val seg = intent.getIntExtra("track.segment", -1)
                    if (trackId != -1L && seg != -1) {
                        val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady {
                            loadTrackOverlay(trackId, seg, centerMap)
                        }
                    }
                    return true
                }

                "com.miberen.view.track", "com.miberen.view.tracks" -> {
                    // An empty or missing array leaves this when branch, and the method ends with
                    // false.
                    val trackIds = intent.getLongArrayExtra("trackIds")
                    if (trackIds?.isNotEmpty() == true) {
                        val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady {
                            applyRouteIds(trackIds, centerMap)
                        }
                        return true
                    }
                }

                "com.miberen.view.route" -> {
                    // extras is not null here, because what was read from it.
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
                    // The same route-id check as above, but the first id opens in the route
                    // editor.
                    extras!!

                    val routeIds = extras.getLongArray("routeIds")
                    if (routeIds?.isNotEmpty() == true) {
                        runWhenReady {
                            handleRouteSelection(routeIds)
                        }
                        return true
                    }
                    return false
                }

                "view_new_msgs" -> {
                    // Runs at once rather than through runWhenReady.
                    MapAppSpecificsLoader.getInstance(this).showNewMessages()
                    return true
                }

                "calc_route" -> {
                    // At least two points are required. The first two become the start and end of
                    // a route calculation.
                    val pList = extras!!.getParcelableArrayList<GeoPoint>("agPoints")
                    if (pList != null && pList.size >= 2) {
                        runWhenReady {
                            forwardCenterResult(ArrayList<Any>(pList))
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
        if (mapLoaded) {
            runnable.run()
        } else {
            layerList += runnable
        }
    }

    private var containerLayout: LinearLayout? = null

    private var legendVisible = false

    private var mapInitialized = false

    private lateinit var zoomCtrlsContainer: View

    private var delayedRunnable: Runnable? = null

    /**
     * Id of the base layer. switchMapLayer and onLayerLoaded set it, and saveMapState writes it as
     * 'map.layer.id'.
     */
    private var currentLayerId = 0L

    /** The layer loaded at start ([AddLayerCoroutine]) is the current one, stored with the map state. */
    fun onLayerLoaded(layerId: Long) {
        currentLayerId = layerId
    }

    /**
     * False until onResumeMap. Before that, saveMapState does not overwrite the stored centre and
     * zoom with a map that has not loaded yet.
     */
    private var mapPositionValid = false

    /**
     * Gate for stopFollowingIfFlagged. While it is false, touching the map keeps follow mode.
     */
    private var followModeCancelable = false

    private var pendingItemId = -1L

    private val items = ArrayList<Any>()

    private var firstResume = true

    private val locationSource: ServiceConnection = trackingServiceConnection

    /**
     * Same object as trackingCallback. releaseTrackingState unregisters it under this name.
     */
    private val connectivityReceiver2 = trackingCallback

    private val mapHelper by lazy { CrosshairRenderer(this) }

    val waypointRepository by lazy { WaypointRepository[this] }

    private val styleRepository by lazy { StyleRepository[this] }

    /**
     * The 'print.png' file resolved through ContentUriHelper. onChoiceSelected with request 323
     * shares or views it.
     */
    private val printFile: File
        get() = ContentUriHelper.getFile(this, "print.png")

    /**
     * Hides a visible datafield container and records that in datafieldPending. hideDatafield
     * reverses it.
     */
    fun hideDatafieldsIfVisible() {
        val fragment = datafieldContainer
        if (fragment != null && fragment.visibility == View.VISIBLE) {
            setDatafieldsVisible(false)
            datafieldPending = true
        }
    }

    /**
     * Inflating before showing makes the first show create the container. Hiding does not inflate
     * it.
     */
    protected open fun applyDatafieldVisibility(show: Boolean) {
        if (show) {
            if (datafieldContainer == null) {
                inflateDatafieldContainer()
            }
            setDatafieldsVisible(true)
        } else {
            setDatafieldsVisible(false)
        }
    }

    /**
     * onMapTouch2 calls this on a finger going down when the gesture handler did not take the
     * touch.
     */
    protected open fun stopFollowingIfFlagged() {
        if (followModeCancelable && autoCenter) {
            setFollowing(false)
        }
    }

    /**
     * Request 4 adds each selected id as a datafield. Without a container or controller the
     * selection is dropped.
     */
    override fun onMultiChoiceResult(requestCode: Int, selectedIds: IntArray) {
        when (requestCode) {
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
        scheduleDelayedCheck()
    }

    /**
     * Writes with apply(). The centre (as E6 integers), zoom and base scale are written only once
     * the position is valid. The layer id and the overlay id list, or its removal, are always
     * written.
     */
    private fun saveMapState() {
        val prefs = getDefaultPrefs()
        val editor = prefs.edit()
        if (mapPositionValid) {
            val center = mapView.getMapCenter()
            editor.putInt("map.lat", GeoPoint.toE6(center.latitude))
            editor.putInt("map.lon", GeoPoint.toE6(center.longitude))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        editor.putLong("map.layer.id", currentLayerId)
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            PrefsHelper.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.id))
        } else {
            editor.remove("map.tiledoverlays.ids")
        }
        // 'scount' starts from a stored default of 1, so the first save writes 2.
        editor.putInt("scount", prefs.getInt("scount", 1) + 1)
        editor.apply()
    }

    /**
     * Creates an orange waypoint at the map centre with a fallback name. With a network,
     * loadAddressCoroutine runs first; offline, applySettings stores and shows it at once.
     */
    fun addWaypointAtMapCenter() {
        val b = mapView.getMapCenter()
        val wpRepo = WaypointRepository[this@BaseMapActivity]
        val ts = System.currentTimeMillis()
        val label = wpRepo.createFallbackName(getString(R.string.defaultWaypointName))
        val wp = Waypoint(label, b.latitude, b.longitude, ts)
        wp.iconId = MapIcons.MapIconType.WaypointOrange.iconId()
        if (NetworkUtils.isNetworkAvailable(this@BaseMapActivity)) {
            CoroutineScope(Dispatchers.Main).launch {
                loadAddressCoroutine(wp, this@BaseMapActivity, wpRepo)
            }
        } else {
            applySettings(wpRepo, this@BaseMapActivity, wp)
        }
    }

    /**
     * If the intent has a layer id in it, it trumps everything. Else get it from the preferences.
     */
    private fun readLayerId(prefs: SharedPreferences, intent: Intent?): Long {
        // The intent extra wins and is removed, so a later read of the same intent falls back to
        // the preferences. A stored -1 is raised to 0, and a missing intent long defaults to 0.
        var ret = -1L

        if (intent != null && intent.hasExtra("layerId")) {
            ret = intent.getLongExtra("layerId", 0)
            intent.removeExtra("layerId")
        } else {
            val layerId = prefs.getLong("map.layer.id", -1)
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
                // The callback is unregistered before unbinding, so no call arrives after the
                // binding ends.
                trackingService?.unregisterCallback(connectivityReceiver2)
            } catch (e: RemoteException) {
                Logger.logError(e)
            }
            unbindService(conn)
            // Reset once unbound; a failed unregister is only logged.
            serviceBound = false
        }
    }

    /**
     * Uses a CONNECTIVITY_ACTION receiver below API 24 and registerDefaultNetworkCallback, which
     * API 24 introduced, from then on. unregisterConnectivityListeners follows the same split.
     */
    private fun registerNetworkListener(cm: ConnectivityManager) {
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
     * Reads the flags (0 without a service) and applies them with 0 as the old flags. Any
     * exception, not just RemoteException, is logged.
     */
    private fun applyTrackingServiceFlags() {
        try {
            val flags = trackingService?.stateFlags ?: 0
            applyTrackingFlags(flags, 0)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Saves the route on the IO dispatcher behind a progress message. finishEditing closes the
     * route editor, and with new lists enabled the route list opens afterwards with result.second
     * as its packId.
     */
    private fun saveRoute(route: RouteInfo, finishEditing: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressMessage(getString(R.string.progressMessage))
            val result = withContext(Dispatchers.IO) {
                RouteDatabase.getInstance(this@BaseMapActivity).save(route)
            }
            removeProgressFragment()
            if (finishEditing) {
                gestureHandler?.routeController?.finishEditing()
            }
            if (AppHelper.useNewLists(this@BaseMapActivity)) {
                openRouteList(result.second)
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

    /**
     * With a title and a message, it asks first: an AlertDialogFragment with action 2316 carries
     * the info back in 'layer_info', and onResult 2316 then calls restoreState. Without them the
     * state is restored at once. The static field is cleared in both cases.
     */
    protected open fun showPendingLayerInfo() {
        val info = pendingLayerInfo
        if (info != null) {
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
                restoreState(info)
            }
            pendingLayerInfo = null
        }
    }

    /**
     * With a known position, a file-based layer is fitted only when the position lies outside its
     * bounds; other layers centre on the position at zoom 12. Without a position, a file-based
     * layer is fitted and other layers get a small overview zoom.
     */
    protected open fun centerOnCurrentLocation() {
        val ld: Location? = LocationProvider.lastKnownLocation(this)
        val layer = mapView.tiledMapLayer
        if (ld != null) {
            if (layer is FileBasedMapLayer) {
                if (!layer.getBounds().contains(ld.latitude, ld.longitude)) {
                    centerOnLocation(layer)
                }
            } else {
                mapView.setMapCenter(ld)
                mapView.zoomTo(12)
                mapView.postInvalidate()
            }
        } else if (layer is FileBasedMapLayer) {
            val fc = layer as FileBasedMapLayer?
            if (fc != null) {
                centerOnLocation(fc)
            }
        } else if (layer != null) {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val w = Math.min(size.x, size.y)
            // Example: a 1080 px short side with 256 px tiles gives floor(4.2) = 4, and min caps
            // it at 2.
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

    /**
     * paddingInPixel is passed to computeZoomForBounds as the zoom delta, so -1 shows one level
     * further out: a fitting zoom of 14 becomes 13 before clamping.
     */
    fun zoomToLayerExtent(bb: BoundingBox, paddingInPixel: Int = 0) {
        val czoom = computeZoomForBounds(bb, paddingInPixel)

        mapView.setMapCenter(czoom.center).also {
            mapView.zoomTo(czoom.zoom)
            mapView.redraw()
        }
    }

    /**
     * Menu item 12 (Layers) calls it. Subclasses may override what it shows.
     */
    open fun refreshState() {
        showLayerToggle()
    }

    /**
     * A 'zoom' extra takes priority over the fitted zoom. Without it the box is fitted by
     * zoomToLayerExtent.
     */
    private fun zoomToBundleBBox(bundle: Bundle) {
        val bbox = bundle.getParcelable<BoundingBox>("bbox")
        if (bbox != null) {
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

    /**
     * Removes the route overlay (id 10) and opens the route editor for the first id only. Callers
     * pass a non-empty array.
     */
    private fun handleRouteSelection(selectedIds: LongArray) {
        layerManager2?.removeOverlay(10)
        gestureHandler?.showRouteEdit(selectedIds[0])
        // The map shows the route, as its "Show on map" does.
        val points = RouteDatabase.getInstance(this).getRoutePoints(selectedIds[0])
        if (!points.isNullOrEmpty()) zoomToLayerExtent(BoundingBox.fromPoints(points))
    }

    /**
     * Without a waypoint controller, the id starts navigation instead of selecting the waypoint.
     */
    private fun openSelectedItem(currentWaypointId: Long) {
        val wpc = gestureHandler?.waypointController
        if (wpc == null) {
            gestureHandler?.startNavigation(currentWaypointId)
        } else {
            wpc.selectWaypoint(currentWaypointId)
        }
    }

    /**
     * Same split as openSelectedItem, for several waypoints.
     */
    private fun openWaypointsById(selectedWpIds: LongArray) {
        val wpc = gestureHandler?.waypointController
        if (wpc == null) {
            gestureHandler?.startNavigationWithWaypoints(selectedWpIds)
        } else {
            wpc.selectWaypoints(selectedWpIds)
        }
    }

    /**
     * Expects at least two GeoPoints; handleIntent checks the count before queuing.
     */
    private fun forwardCenterResult(points: ArrayList<Any>) {
        gestureHandler?.let {
            it.startRouteCalc(points[0] as GeoPoint, points[1] as GeoPoint)
        }
    }

    /**
     * Loads the route and gives it to the route overlay as its style, then fits the map to the
     * route's bbox. Any exception is logged and shown in a toast.
     */
    private fun showRouteOnMap(routeId: Long) {
        try {
            val route = RouteDatabase.getInstance(this)
            val style = route.load(this, routeId)
            if (style != null) {
                val overlay = layerManager2?.getOverlay(10) as RouteOverlay?
                overlay?.setStyle(style)
                zoomToLayerExtent(style.bbox())
                mapView.redraw()
            }
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(this, ErrorMessages.messageFor(e), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Looks the id up in BulkDownloadManager. It switches the base layer to the download's tile
     * layer when that differs, marks the download's area, zoom range and name on overlay 3, and
     * centres the map at the download's lowest zoom.
     */
    private fun showTrackOnMap(trackId: Long) {
        try {
            val ts = BulkDownloadManager.companion[this]
            val ti = ts.getDownload(trackId)
            if (ti != null) {
                val trackLayerId = ti.tcId
                val currentTileLayer = mapView.tiledMapLayer
                if (currentTileLayer == null || trackLayerId != currentTileLayer.id) {
                    val newLayer = layerManager.getTiledMapLayer(this, trackLayerId)
                    if (newLayer != null) {
                        switchMapLayer(newLayer, false)
                    }
                }

                val bb = ti.bbox
                if (bb != null) {
                    val trackOverlay = layerManager2?.getOverlay(3) as TrackOverlay?
                    trackOverlay?.let {
                        val op = OverlayPoint(ti.fromZoom, ti.toZoom)
                        it.setZoomRange(op)
                        it.setBBox(bb)
                        it.setText(
                            ti.name + "\n" + getString(R.string.zoomLevels) + ": " + ti.fromZoom
                                    + "  - " + ti.toZoom
                        )
                    }

                    val center = bb.centerPoint()
                    mapView.setMapCenter(center).also {
                        mapView.zoomTo(ti.fromZoom)
                        mapView.redraw()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(this, ErrorMessages.messageFor(e), Toast.LENGTH_LONG).show()
        }
    }

    lateinit var navigationDrawer: NavigationDrawerFragment

    /** The track store the legend listens to while the legend drawer is open. */
    val trackDatabase: TrackDatabase
        get() = cache

    private var mapLegend: MapLegendFragment? = null

    lateinit var rootView: RelativeLayout

    /**
     * JvmName keeps this getter apart from getModuleProvider() below, which would otherwise have
     * the same JVM signature.
     */
    @get:JvmName("moduleProviderOrNull")
    val moduleProvider: MapOverlayManager? get() = layerManager2

    private var layerManagerBound = false

    private var northUpHintShown = false

    private var skipMapRestore = false

    /**
     * 2310 replaces the datafield at 'used_field' with the chosen type. 2317 geocodes the chosen
     * text near 'searchLoc' or the last location and shows the results or a toast. The selection
     * is then passed to the gesture handler too.
     */
    override fun onItemSelected(selectionType: Int, item: ExpandableListDialogFragment.ListItem, extras: Intent?) {
        when (selectionType) {
            2310 -> {
                // Without a container or controller this returns from the whole method, so the
                // gesture handler does not see a 2310 selection.
                val c = datafieldContainer ?: return
                val controller = c.datafieldController ?: return
                if (extras != null && extras.hasExtra("used_field")) {
                    controller.replaceFieldType(extras.getIntExtra("used_field", -1),
                        (item as ExpandableListDialogFragment.IntItem).value)
                }
            }
            2317 -> {
                val query = (item as? ExpandableListDialogFragment.StringItem)?.text
                if (query != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressMessage(getString(R.string.searching_with_placeholder))
                        val context = this@BaseMapActivity
                        val searchLoc = extras?.getParcelableExtra<Location>("searchLoc")
                            ?: LocationProvider.getLastLocation(this@BaseMapActivity)
                        val locations = withContext(Dispatchers.IO) {
                            WrapperExt.createLocationInfo(this@BaseMapActivity, query, searchLoc)
                        }
                        removeProgressFragment()

                        if (!locations.isNullOrEmpty()) {
                            showSearchResults(locations, query)
                        } else {
                            Toast.makeText(context, context.getString(R.string.wy_no_location_matching, query),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        // Every other code, and both handled ones, also reach the gesture handler.
        gestureHandler?.onNavigationResult(selectionType, item, extras)
    }

    override fun onWaypointsChosen(list: ArrayList<Waypoint>?) {
        applyCenterResult(list)
    }

    /**
     * Search item with id 300. onOptionsItemSelected starts the main action mode for it, and
     * subclasses may return a different item.
     */
    protected open fun addMenuItem(menu: Menu): MenuItem {
        return menu.add(Menu.NONE, 300, Menu.NONE, R.string.search).setIcon(R.drawable.ic_386_brightness_low)
    }

    /**
     * Runs [UndoHintHelper.showHint] on the north-up button if it is visible.
     */
    fun resetNorthUp() {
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
        // The old id is kept for the offline dialog's 'Previous map' action.
        val oldId = currentLayerId
        currentLayerId = tml.id
        mapView.setTiledMapLayer(tml)

        val zoom = mapView.zoomLevel
        // The zoom is clamped into the new layer's range: zoom 18 on a layer with maximum 16
        // becomes 16.
        when {
            zoom > tml.maxZoom -> mapView.setZoomLevel(tml.maxZoom)
            zoom < tml.minZoom -> mapView.setZoomLevel(tml.minZoom)
        }
        mapView.postInvalidate()
        showAttribution(tml)

        updateZoomControls(mapView.zoomLevel)

        DialogHelper.dismissAll(this)
        if (checkScale && tml is FileBasedMapLayer) {
            val center = mapView.getMapCenter()
            // isZoomSupported is asked with the zoom from before the clamping above.
            if (!tml.isZoomSupported(center.lat, center.lon, zoom)) {
                prevLayerId = oldId
                val frg = OfflineDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("bbox", tml.gcsBounds)
                        putInt("minz", tml.minZoom)
                        putInt("maxz", tml.maxZoom)
                        putLong("prevLayerId", oldId)
                        putBoolean("showSwitchBt", true)
                        // Action 2313 sends the dialog's result to onResult, which switches back
                        // to prevLayerId.
                        putInt("action", 2313)
                    }
                }
                DialogHelper.showFragment(supportFragmentManager, frg, true)
            }
        }

        // A layer with cache info starts a cache download when CacheCheck reports one available.
        // The download is keyed by the layer id as text.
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
        // (a screen already gone has none to remove)
        if (null != f && !fm.isDestroyed) {
            // commitNowAllowingStateLoss lets this run after the activity state is saved, for example
            // when a search coroutine finishes late, without throwing IllegalStateException; done
            // at once, so a progress shown next is not taken for this one.
            fm.beginTransaction().remove(f).commitNowAllowingStateLoss()
        }
    }

    override fun onStateChanged(state: Int) {
        openLayerManager()
    }

    /**
     * Hides overlay 11 if it exists and caches it for refreshOverlay. Without that overlay nothing
     * changes.
     */
    fun syncMenuItem() {
        val showMenu = moduleProvider?.hasOverlay(11) == true
        if (showMenu) {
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
        // The opacity bar follows the new overlay and is hidden for null.
        updateOverlayOpacityBar(tml)
    }

    override fun onLayerSelected(layerInfo: LayerRepository.LayerInfo, category: Int): Boolean {
        if (adManager.handleLayerSelection(this, layerInfo)) {
            return false
        }
        val newLayer = layerManager.getTiledMapLayer(this, layerInfo.id)
        // applyMapLayer is called even when the layer cannot be used, and receives that result; a
        // usable layer becomes the map's overlay (the overlay already shown is taken off again).
        val canUse = canUseLayer(newLayer) && setOverlayLayer2(newLayer)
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
        // Example: a fitted zoom of 17 with the range 10 to 15 gives 15, and a fitted 8 gives 10.
        // setZoomLevel then ignores values outside 0 to the base layer's maximum.
        setZoomLevel(min(maxZoom, max(minZoom, mapView.zoomForBbox(zoomFor))))
        mapView.postInvalidate()
    }

    /**
     * Update the zoom controls (zoom level and in/out buttons).
     */
    protected fun updateZoomControls(zoomLevel: Int) {
        // Without a base layer the controls keep their old state.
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
        // The checks run in order and the first failure shows its dialog and returns false: layer
        // not ready, no license, missing cache root, any tracking flag set, then for layers that
        // need the network no connection, roaming or mobile data. Only Wi-Fi passes the last
        // check.
        val tml = mapView.tiledMapLayer
        if (tml != null && !tml.isReady) {
            val dlg = AlertDialogFragment()
            val bundle = Bundle()
            bundle.putString("msg", getString(R.string.offline_tileprovider_currently_unavailable))
            bundle.putString("bt.pos.txt", getString(android.R.string.ok))
            bundle.putBoolean("bt.neg.visible", false)
            dlg.arguments = bundle
            DialogHelper.showDialog(this, dlg)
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
            DialogHelper.showDialog(this, dlg)
            return false
        }

        // A RemoteException here is logged and treated as not tracking.
        try {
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
                DialogHelper.showDialog(this, dlg)
                return false
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }

        // A null layer also goes through the network checks.
        if (tml == null || tml.needsNetwork()) {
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
                DialogHelper.showDialog(this, dlg)
                return false
            }
            // ni is not null here, because the not-connected case returned above.
            val wifi = isConnected && ni!!.type == ConnectivityManager.TYPE_WIFI
            if (!wifi) {
                // Roaming and plain mobile data show different messages but share action 2315.
                // That action's Continue reaches onResult, which calls resetMapLayer.
                if (ni!!.isRoaming) {
                    val dlg = AlertDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("msg", getString(R.string.no_wifi_but_roaming))
                    bundle.putString("bt.pos.txt", getString(R.string.continue_))
                    bundle.putInt("action", 2315)
                    dlg.arguments = bundle
                    DialogHelper.showDialog(this, dlg)
                    return false
                }
                val dlg = AlertDialogFragment()
                val bundle = Bundle()
                bundle.putString("msg", getString(R.string.no_wifi_but_mobile))
                bundle.putString("bt.pos.txt", getString(R.string.continue_))
                bundle.putInt("action", 2315)
                dlg.arguments = bundle
                DialogHelper.showDialog(this, dlg)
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
     * @see DialogHelper.errorDialog
     */
    protected open fun showErrorReport(report: MessageLog) {
        if (report.hasMessages()) {
            DialogHelper.showDialog(this, DialogHelper.errorDialog(report.title, report.formatReport()))
        }
    }

    /**
     * A helper to close the drawer and run something afterwards.
     */
    fun closeDrawerThen(runnable: Runnable) {
        pendingRunnable = runnable
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    /**
     * Request 323 offers the rendered map file. Choice 0 opens a chooser to view the PNG; any
     * other choice shares it with text made of the app name and the formatted centre coordinates.
     */
    override fun onChoiceSelected(requestCode: Int, choice: Int, data: Intent?) {
        if (requestCode == 323) {
            val file = printFile
            val uri = ContentUriHelper.getUri(this, file)

            if (choice == 0) {
                val i = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "image/png"
                    setDataAndType(uri, type)
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                startActivity(Intent.createChooser(i, getString(R.string.share_view_as)))
            } else {
                // The coordinate format follows the user's preferences.
                val cf = CoordFormatProvider.createFromPrefs(this, getDefaultPrefs())
                val b = mapView.getMapCenter()
                val s = buildString {
                    append(getString(R.string.app_name)).append(", ")
                    append(cf.formatCoords(b.lat, b.lon))
                }
                ExportShareHelper.shareStream(this, uri, getString(R.string.view_as_png), s, null, "image/png")
            }
        }
    }

    /**
     * Inflates the datafields if needed and hands them the mode. Without a bound service only the
     * inflation happens.
     */
    protected open fun onTrackingModeChanged(mode: DefaultModeKeys.Mode) {
        inflateDatafieldContainer()
        if (trackingService != null) {
            datafieldContainer?.updateMode(this, trackingService!!, mode)
        }
    }

    /**
     * Runs when the map view reports it is ready. Unless skipMapRestore is set, it restores the
     * stored tiled overlay and the waypoint labels. It then drains layerList, applies the
     * scalebar, grid and base-scale preferences, refreshes the zoom UI and legend, schedules the
     * tutorial and marks the map as loaded.
     */
    override fun onResumeMap() {
        if (!skipMapRestore) {
            val ids = PrefsHelper.readIdList(getDefaultPrefs(), "map.tiledoverlays.ids")
            if (ids.isNotEmpty()) {
                val report = MessageLog()
                // A failing overlay id is logged and shown in a toast, and the map keeps no tiled
                // overlay.
                val tml = layerManager.getTiledMapLayer(this, ids.first(), false, report)
                if (!report.hasErrors() && tml != null) {
                    mapView.setTiledOverlay(tml)
                    updateOverlayOpacityBar(tml)
                } else {
                    Logger.logMessage(report.formatReport())
                    Toast.makeText(this, report.formatReport(), Toast.LENGTH_SHORT).show()
                }
            }

            CoroutineScope(Dispatchers.Main).launch {
                val list = withContext(Dispatchers.IO) {
                    refreshLayersCoroutine(this@BaseMapActivity)
                }
                // An empty list leaves the label overlay untouched.
                if (list.isNotEmpty()) {
                    (moduleProvider?.getOverlay(2) as WaypointLabelOverlay?)?.setWaypoints(list)
                    mapView.redraw()
                }
            }
        }

        // Intent actions queued before loading run here in the order they were requested, then the
        // queue is emptied.
        for (r in layerList) {
            r.run()
        }
        layerList.clear()

        val prefs = getDefaultPrefs()
        if (prefs.getBoolean("cb_scale", true)) {
            updateScalebar()
        }

        // As with overlay 11, fetching overlay 12 is what puts the grid on the map.
        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
            moduleProvider?.getOverlay(12)
        }

        // A stored base scale above 1 is applied again only when the view can overzoom.
        if (mapView.canOverZoom()) {
            val baseScale = prefs.getFloat("map.scale", 1f)
            if (baseScale > 1f) {
                applyBaseScale(baseScale)
            }
        }

        if (!isAttributionShown && adManager.isEnabled) {
            onMapReady()
        }

        updateZoomControls(mapView.zoomLevel)
        if (mapView.overZoomStep > 0) {
            applyZoomScale(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mapLegend?.updateContent()
        }

        // The tutorial shows 1.5 s later when the stored 'pres.tut.version' value, 0 if absent, is
        // below TutorialVersion.latest().
        val tutVersion = prefs.getInt("pres.tut.version", 0)
        if (tutVersion < TutorialVersion.latest()) {
            rootView.postDelayed({
                showTutorial(tutVersion)
            }, 1500L)
        }

        // Set only after the queue was drained, so runWhenReady calls from now on run at once.
        mapLoaded = true
        mapPositionValid = true

        scheduleDelayedCheck()
    }

    private var started = false

    private var stateRestored = false

    private var infoView: View? = null

    private var pendingAction: Runnable? = null

    private var tutorialShown = false

    private var offline = false

    private var lastItemId = -1L

    protected open fun createDialog(): DialogFragment {
        return AppDialogs.DefaultDialogFragment()
    }

    fun updateNorthUpButton() {
        animateNorthUpButton(northUpButton)
    }

    /**
     * Registers this activity with ServiceLocator. A failure is reported and not rethrown.
     */
    protected open fun initMapViews() {
        try {
            val vs = findViewById<ViewStub>(R.id.mapViewStub)
            ServiceLocator.getInstance(this).register(this)
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    /**
     * On non-tablet layouts the scalebar is resized after each change, because the datafield row
     * takes room next to it.
     */
    protected open fun setDatafieldsVisible(visible: Boolean) {
        val show = resources.getBoolean(R.bool.isTablet)
        if (visible) {
            datafieldContainer?.show()
        } else {
            datafieldContainer?.hide()
        }

        if (!show) {
            updateMapOverlays()
        }
    }

    /**
     * Null uses R.string.pleaseWait. The fragment is added to R.id.fragmentContainer under
     * 'frg_pgr' synchronously, so removeProgressFragment finds it right away.
     */
    fun showProgressMessage(msg: String?) {
        val fm = supportFragmentManager
        if (fm.isDestroyed) return
        // Removes an earlier progress fragment, so at most one with this tag is attached (both at
        // once: a pending one is found by no tag and would stay).
        val prev = fm.findFragmentByTag("frg_pgr")
        if (prev != null) {
            fm.beginTransaction().remove(prev).commitNowAllowingStateLoss()
        }

        val pgr = ProgressMessageFragment()
        val args = Bundle()
        args.putString("msg", msg ?: getString(R.string.pleaseWait))
        args.putBoolean("lck_or", true)
        pgr.arguments = args
        val ft = fm.beginTransaction()
        ft.add(R.id.fragmentContainer, pgr, "frg_pgr")
        ft.commitNowAllowingStateLoss()
    }

    /**
     * Non-empty ids go to loadWaypointsById, which shows and fits them. Null and empty arrays do
     * nothing.
     */
    open fun addRouteIds(ls: LongArray?) {
        if (ls != null && ls.isNotEmpty()) {
            loadWaypointsById(ls)
        }
    }

    /**
     * Dialog results by action code: 2313 switches back to the previous layer, 2314 stops the
     * service and closes, 2315 resets the layer, 2316 applies the layer info, 20 starts the tile
     * download, 623476 fits the overlay's bounds, and 623477 jumps to the overlay's minimum or
     * maximum zoom.
     */
    override fun onResult(requestCode: Int, data: Intent?) {
        super.onResult(requestCode, data)
        when (requestCode) {
            2313 -> {
                // the offline dialog's "Previous map": the map shown before the offline map
                val id = data?.getLongExtra("prevLayerId", -1L) ?: return
                // An id the repository does not know, such as -1, leaves the map as it is.
                layerManager.getTiledMapLayer(this, id)?.let { switchMapLayer(it, false) }
            }
            2314 -> {
                stopTrackingService2()
            }
            2315 -> {
                resetMapLayer()
            }
            2316 -> {
                data?.getParcelableExtra<ActivityState>("layer_info")?.let { layerInfo ->
                    restoreState(layerInfo)
                }
            }
            20 -> {
                // the tile-seed dialog's yes: the map layer's tiles over its area and zoom range
                val tl = mapView.tiledMapLayer ?: return
                CacheCheck.startDownload(this, tl.name(this), tl, tl.id.toString())
            }
            623476 -> {
                val tileMapOverlay = mapView.getTiledOverlay() ?: return
                if (tileMapOverlay is FileBasedMapLayer) {
                    zoomToLayerExtent(tileMapOverlay.getBounds())
                }
            }
            623477 -> {
                val tileMapOverlay = mapView.getTiledOverlay() ?: return
                // Below the overlay's minimum zoom, the map jumps up to it; otherwise it jumps to
                // the maximum. Example: an overlay of 10 to 15 at zoom 8 goes to 10, and at 12 it
                // goes to 15.
                if (mapView.getZoomLevel() < tileMapOverlay.getMinZoomLevel()) {
                    mapView.zoomTo(tileMapOverlay.getMinZoomLevel())
                } else {
                    mapView.zoomTo(tileMapOverlay.getMaxZoomLevel())
                }
                mapView.redraw()
            }
        }
    }

    /**
     * An empty list does nothing. The centre and zoom are computed off the main thread, and all
     * places go on overlay 28. The map moves when a centre was found, and a single result is
     * selected with its sheet opened.
     */
    fun showSearchResults(searchResults: List<Place>, title: String = getString(R.string.search)) {
        if (searchResults.isEmpty()) return

        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            showProgressMessage(null)
            // The Ref lets searchCenter hand back the place to select alongside its return value.
            val wpToShow = Ref.ObjectRef<Place?>()
            val centerNZoom = withContext(Dispatchers.Default) {
                searchCenter(searchResults, this@BaseMapActivity, wpToShow)
            }
            removeProgressFragment()
            // the places found are the markers of the search results overlay
            (getModuleProvider()?.getOverlay(28) as SearchResultsOverlay?)?.setSearchResults(searchResults)

            // The map is moved only while the activity is alive and a center was found; otherwise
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
            // several places are listed; one opens its sheet (above)
            if (searchResults.size > 1) {
                openSearchResults(title, LocationProvider.getLastLocation(this@BaseMapActivity), searchResults)
            }
        }
    }

    override fun onScroll(f: Float, f2: Float): Boolean {
        gestureHandler?.onSingleTap(f, f2)
        return true
    }

    /**
     * An updated base layer is reloaded and an updated overlay only redrawn. Other layers are
     * ignored.
     */
    override fun onLayerUpdated(tcInfo: TiledMapLayer, s: String?) {
        if (tcInfo == mapView.getTiledMapLayer()) {
            mapView.reloadMapLayer()
        } else {
            val overlay = mapView.getTiledOverlay()
            if (overlay != null && overlay == tcInfo) {
                mapView.redraw()
            }
        }
    }

    override fun onCenterChanged() {
        // A fix from the tracking service moves the centre on another thread; titles change on this one.
        runOnUiThread { gestureHandler?.onCenterChanged() }
    }

    /**
     * Posted to the zoom controls, so the update runs on the UI thread.
     */
    override fun onZoomLevelChanged(i: Int) {
        zoomControls.post { updateZoomControls(i) }
    }

    /**
     * Tracks chosen in the list are drawn and the map zooms to them.
     */
    override fun onTracksSelected(ls: LongArray?) {
        applyRouteIds(ls, true)
    }

    /**
     * Adds TutorialFragment under 'frg_tut', which the back key removes first.
     * commitAllowingStateLoss lets the delayed post from onResumeMap commit even after the state
     * was saved.
     */
    fun showTutorial(flag: Int) {
        if (!isFinishing && !destroyed) {
            supportFragmentManager.beginTransaction().also {ft ->
                ft.setCustomAnimations(R.anim.tutorialEnter, R.anim.tutorialExit)
                val frg: Fragment = TutorialFragment()
                ft.add(R.id.fragmentContainer, frg, "frg_tut")
                ft.commitAllowingStateLoss()
            }
        }
    }

    override fun onItemsSelected(requestCode: Int, checkedItems: Array<ExpandableListDialogFragment.ListItem>, data: Intent?) {
    }

    /**
     * Full exit: the service is told to stop every mode, then the screen unbinds, stops the
     * service and finishes.
     */
    fun stopTrackingService2() {
        try {
            // A RemoteException is reported and the remaining steps still run.
            trackingService?.stopAll()
        } catch (e: RemoteException) {
            Logger.report(e)
        }
        releaseTrackingState()

        stopService(Intent(this, TrackingService::class.java))
        finish()
    }

    /**
     * Refreshes overlay 11 when it exists, removes the overlay state fragment, redraws the map and
     * tells the user in a Snackbar.
     */
    override fun onProjectionChanged(newProjection: Projection) {
        val needsOverlayUpdate = layerManager2?.hasOverlay(11) == true
        if (needsOverlayUpdate) {
            val msfo = layerManager2?.getOverlay(11) as RefreshableOverlay?
            msfo?.refresh()
        }
        applyMapLayer(false, null)
        refreshMapView()
        Snackbar.make(rootView, R.string.projectionChanged, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Both overlay actions also clear the tiled overlay and remove its state fragment.
     */
    override fun onResultWithData(requestCode: Int, data: Intent?) {
        super.onResultWithData(requestCode, data)
        when (requestCode) {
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

    /**
     * Only the fallback-URL error is handled, in the same way as onLayerUpdated: the base layer is
     * reloaded or the overlay redrawn. Other codes are ignored.
     */
    override fun onLayerError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.TileLoadCallback.ErrorCode, s: String?) {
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

    /**
     * The labels then show the new scale with the current overzoom step.
     */
    fun applyBaseScale(scale: Float) {
        mapView.setBaseScale(scale)
        applyZoomScale(scale, mapView.overZoomStep)
    }

    override fun requestExport(itemType: ExportListener.ExportType, exportType: Int, vararg selectedIDs: Long) {
        gestureHandler?.requestExport(itemType, exportType, *selectedIDs)
    }

    // ---- ADDITIONAL ACTION METHODS -----

    fun setZoomLevel(i: Int) {
        // Zooms only within 0 to the base layer's maximum. Example: maximum 18 and i 20 leave the
        // zoom unchanged, and without a base layer nothing happens.
        val tcInfo: TiledMapLayer? = mapView.getTiledMapLayer()
        if (tcInfo != null) {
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

    /**
     * Request 34542 with at least two values passes the first two to the waypoint controller.
     */
    override fun onTextsEntered(requestCode: Int, values: Array<String>, data: Bundle) {
        if (requestCode == 34542 && intent != null && values.size > 1) {
            gestureHandler?.waypointController?.handleTexts(values[0], values[1])
        }
    }

    /**
     * Only data carrying 'routeInfoId' is handled. 2311 saves and finishes editing, 2312 saves and
     * keeps editing, and both hide the soft keyboard.
     */
    override fun onNameChosen(requestCode: Int, name: String, ls: LongArray?, data: Bundle?) {
        data?.run {
            if (containsKey("routeInfoId")) {
                val riId = getLong("routeInfoId")
                // A route not yet in the database is created from the id; either takes the entered name.
                val ri = routeDatabase.getRouteInfo(riId)?.also { it.name = name } ?: RouteInfo(riId, name)
                if (containsKey("desc")) ri.description = getString("desc")
                // A stored 'parentFolderId' is read with -1 as its fallback.
                if (containsKey("parentFolderId")) ri.parentId = getLong("parentFolderId", -1)

                when (requestCode) {
                    2311 -> {
                        saveRoute(ri, true)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    }
                    2312 -> {
                        saveRoute(ri, false)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    }
                }
            }
        }
    }

    /**
     * When the service resumes tracking with this id, the id goes through addRouteIds to
     * loadWaypointsById. Without a bound service nothing happens.
     */
    open fun addTrackWaypoint(trackID: Long) {
        trackingService?.let { binder ->
            if (TrackingHelper.resumeTrackingById(this, binder, trackID)) {
                addRouteIds(longArrayOf(trackID))
            }
        }
    }

    /**
     * The tile cache is cleared and the layer reloaded only when the map is at the base layer's
     * maximum zoom. The gesture handler is reset in every case.
     */
    fun resetMapLayer() {
        mapView.getTiledMapLayer()?.run {
            if (mapView.getZoomLevel() == getMaxZoomLevel()) {
                mapView.clearTileCache()
                mapView.reloadMapLayer()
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

    /**
     * onCreate uses the result as its content layout. A true flag, meaning the toolbar is at the
     * bottom, picks menuDark.
     */
    protected open fun getMenuLayoutId(overflowFlag: Boolean): Int {
        return if (overflowFlag) MapAppResourceIds.menuDark else MapAppResourceIds.menuLight
    }

    fun openHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    /**
     * Restricted layers are refused at once. Others load on the IO dispatcher, switch the base
     * layer with the scale check, and show their error report. It returns true before the load
     * finishes.
     */
    override fun onLayerInfoSelected(layerInfo: LayerRepository.LayerInfo, position: Int): Boolean {
        if (adManager.isRestricted(this, layerInfo)) return false
        CoroutineScope(Dispatchers.Main).launch {
            val errorReport = MessageLog()

            val tileMapLayer = withContext(Dispatchers.IO) {
                addOverlayCoroutine(this@BaseMapActivity, layerInfo, errorReport)
            }
            if (tileMapLayer != null && !errorReport.hasErrors()) {
                switchMapLayer(tileMapLayer, true)
            }
            showErrorReport(errorReport)
        }
        return true
    }

    fun openLayerManager() {
        startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
    }

    /**
     * A non-zero heading means the map is rotated, so the button leaves north-up mode and fades in
     * if hidden. A heading of 0 only updates the needle.
     */
    override fun onHeadingChanged(f: Float) {
        val heading = f
        if (heading != 0f) {
            northUpButton.setNorthUpMode(false)
        }
        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()

        if ((heading != 0f) && northUpButton.visibility != View.VISIBLE) runOnUiThread { showNorthUpButton() }
    }

    /**
     * Compute the zoom level to fit the given bounding box on the screen.
     *
     * @param bbox  The bounding box.
     * @param delta A delta to apply to the computed zoom level.
     * @return A pair with the mid point location of the bounding box and the zoom level.
     */
    fun computeZoomForBounds(bbox: BoundingBox, delta: Int): CenterZoom {
        val calcZoom = mapView.getZoomLevelForBounds(bbox)

        val st_zl = calcZoom + delta
        // The zoom is kept at least at the layer's minimum and at getUniqueTileZoomLevel, and at
        // most at the layer's maximum (16 without a layer). Example: fitted 9, delta -1, minimum
        // 10, unique 3, maximum 18 give 10; fitted 20 with delta 0 gives 18.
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

    /**
     * The same overlay manager is returned for every mode.
     */
    override fun getFeatureSet(mode: Int): MapOverlayManager? {
        return layerManager2
    }

    /** The overlay manager of the map, null before the map is set up; the sheets and info fragments use it. */
    @JvmName("mapOverlayManager")
    fun getOverlayManager(): MapOverlayManager? = layerManager2

    /** The map view, for the interaction handler built with this screen. */
    @JvmName("screenMapView")
    fun getMapView(): ScreenTileMapView2 = mapView

    /**
     * The new list ignores packId. The old list opens in that folder unless the id is -1.
     */
    fun openRouteList(packId: Long) {
        if (AppHelper.useNewLists(this)) {
            val intent = Intent(this, RouteListActivity::class.java)
            intent.putExtra("show_ads", adManager.showAds())
            startActivity(intent)
        } else {
            val intent = Intent(this, P2PRouteListFragmentActivity::class.java)
            if (packId != (-1L)) intent.putExtra("folder.item_id", packId)
            startActivity(intent)
        }
    }

    override fun getPrimaryMapView(flag: Int): ScreenTileMapView2? = mapView

    /**
     * Listed waypoints become search results with their name and position.
     */
    override fun onWaypointsListed(searchResults: List<Waypoint>) {
        showSearchResults(toPlaces(searchResults))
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

    /**
     * Reports the current tiled overlay's id, or -1 when there is none.
     */
    override fun getOverlayId(layerId: Int): Long {
        return mapView.getTiledOverlay()?.id ?: -1L
    }

    protected fun getModuleProvider(): MapOverlayManager? {
        return layerManager2
    }

    fun openTripMaster() {
        val intent = Intent(this, TripMasterActivity::class.java)
        intent.putExtra("show_ads", adManager.showAds())
        startActivity(intent)
        overridePendingTransition(R.anim.tripMasterEnter, R.anim.tripMasterExit)
    }

    /**
     * Only RESULT_OK continues. 2315 resets the layer; other codes go to ImportLauncher first, and
     * to ActivityResultHandler when the importer does not take them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (Activity.RESULT_OK != resultCode) {
            return
        }

        if (requestCode == 2315) {
            resetMapLayer()
        } else if (!ImportLauncher.handleActivityResult(this, requestCode, resultCode, intent)) {
            ActivityResultHandler.handleActivityResult(this, requestCode, resultCode, intent)
        }
    }

    private lateinit var btToggleOverlayOpacity: ImageButton

    private lateinit var btCloseOverlayOpacity: ImageButton

    private lateinit var infoPanel: View

    private lateinit var progressBar: AProgressbar

    private lateinit var messageText: TextView

    private var toolbarAtBottom = false

    private var recoveryMode = false

    private var useNewLists = false

    private var overzoomHintChecked = false

    private var lastActionTime = 0L

    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Counted first and decremented in onDestroy. onPause closes the shared stores only when
        // this is the last open map screen.
        openMapScreens++

        val prefs = getDefaultPrefs()
        // The stored start count goes to adManager and the rating prompt.
        val nrStarts = prefs.getInt("app_sc", 0)
        adManager.setAppStartCount(nrStarts)
        // From the fourth start on (and with a network) the rating prompt may ask for a review.
        RatingDialogFragment.maybeShowRating(this, nrStarts)
        toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
        // darkTheme follows the toolbar position, and the content layout is chosen from the same
        // value.
        darkTheme = toolbarAtBottom
        setContentView(getMenuLayoutId(toolbarAtBottom))
        rootView = findViewById(R.id.rootLayout)

        mapLoaded = false

        val cacheRootDir = UnitConverter.getCacheRootDir(this)
        intent?.apply {
            if (hasExtra("frst.strt")) {
                adManager.setFirstStart(getBooleanExtra("frst.strt", false))
                // A consumed first-start extra is removed, so a recreate with the same intent does
                // not count as a first start again.
                if (adManager.isFirstStart()) removeExtra("frst.strt")
            }

            recoveryMode = getBooleanExtra("recovery_mode", false)
        }
        val taskResult = MessageLog()
        // Despite its local name, this holds the start layer id from readLayerId, which
        // AddLayerCoroutine loads below.
        val trackId: Long = readLayerId(prefs, intent)

        layerManager = LayerRepository.getInstance(this)
        // The stored centre (E6 integers, default 0 and 0) and zoom (default 1) bring back the
        // last view.
        val lastLat: Int = prefs.getInt("map.lat", 0)
        val lastLon: Int = prefs.getInt("map.lon", 0)
        val lastZoom: Int = prefs.getInt("map.zoom", 1)

        mapView = findViewById(R.id.mapView)

        // The first offline state comes from activeNetworkInfo. The listener registered later
        // keeps it up to date.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        val isConnected = (networkInfo != null && networkInfo.isConnected)
        mapView.setOffline(!isConnected)

        // Created before any listener that can reach it; onDestroy releases it.
        layerManager2 = MapOverlayManager(this, mapView, mapViewModel)

        gestureHandler = TileMapInteractions(this)

        zoomControls = findViewById(R.id.zoomControls)
        zoomCtrlsContainer = zoomControls
        val zoomButtonTypeStr = prefs.getString("pref_list_map_zoombuttons_type", "normal")
        if (zoomButtonTypeStr == "large") {
            zoomControls.setType(SMZoomControls.Type.Large)
        }

        contentView = findViewById(R.id.contentView)
        mapContainer = findViewById(R.id.contentView)
        zoomControls.setOnZoomClickListener(object : SMZoomControls.ZoomClickListener {
            override fun onZoomCenterClick() {
                followLocation
            }

            override fun onZoomInClick() {
                mapView.zoomIn(null)
            }

            override fun onZoomOutClick() {
                mapView.zoomOut(null)
            }

            override fun onZoomCenterLongClick(): Boolean {
                return followLocation
            }
        })

        tvZoomScale = findViewById(R.id.tvZoomScale)
        tvZoomScale.setOnClickListener { onZoomSliderClick(this, it) }
        tvOverZoom = findViewById(R.id.tvOverZoom)
        tvOverZoom.setOnClickListener { onOverzoomTvHintClick(this, it) }
        locationSyncButton = findViewById(R.id.locationSyncButton)
        locationSyncButton.setOnClickListener { onUpButtonClick(this, it) }
        attributionContainer = findViewById(R.id.attributionContainer)
        attributionContainer.setOnClickListener { onAttributionClick(this, it) }

        viewSwitcherOverlayOpacity = findViewById(R.id.viewSwitcher)
        btToggleOverlayOpacity = findViewById(R.id.btToggleOverlayOpacity)
        btCloseOverlayOpacity = findViewById(R.id.btCloseOverlayOpacity)
        seekbarOverlayOpacity = findViewById(R.id.seekbarOverlayOpacity)
        btToggleOverlayOpacity.setOnClickListener { onOverlayToggle(this, it) }
        btCloseOverlayOpacity.setOnClickListener { resetOverlay(this, it) }

        // The seekbar works in percent. Values from the user pass through the listener below.
        val valueMapper: WideSeekbar.RangeValueMapper<Float> = WideSeekbar.PercentValueMapper()
        seekbarOverlayOpacity.setValueMapper(valueMapper)
        valueMapper.setListener(object : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(newValue: Float, fromUser: Boolean) {
                val l = mapView.tiledOverlay
                if (l != null) {
                    // opacity is kept between 10 and 100 percent
                    val newOpacity = min(100f, max(10f, newValue))
                    // An unchanged value neither redraws nor writes to the repository.
                    if (l.opacity != newOpacity) {
                        l.opacity = newOpacity
                        Logger.i("newOpacity: $newOpacity")
                        mapView.refresh()

                        // The new opacity is stored as a whole percent on the IO dispatcher; toInt
                        // drops the fraction, so 55.7 becomes 55.
                        CoroutineScope(Dispatchers.IO).launch {
                            LayerRepository.getInstance(this@BaseMapActivity).updateLayerOpacity(
                                l.id,
                                newOpacity.toInt()
                            )
                        }
                    }
                }
            }
        })

        // The prompt's completion replaces this screen with LCFActivity, unless the screen is
        // already finishing.
        licenseChecker = ServiceLocator.getInstance(this).createMenuHandler(this)
        licenseChecker?.showPrompt(this, object : StatusCallback() {
            override fun onComplete() {
                if (isFinishing) return

                val intent = Intent(this@BaseMapActivity, LCFActivity::class.java)
                startActivity(intent)
                finish()
            }
        })

        mapView.apply {
            setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false))
            tapZoomEnabled = prefs.getBoolean("cb_tap_zoom", true)
            setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
            // Map view flags 16, 32 and 8 follow the overzoom, overlay-on-zoom and pinch-rotate
            // preferences. onSharedPreferenceChanged sets the same bits when those preferences
            // change.
            setFlag(16, prefs.getBoolean("cb_overzoom", true))
            setFlag(32, prefs.getBoolean("cb_dovl_on_zoom", true))
            setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true))
        }

        trackUp = prefs.getString("pref_list_map_orientation", "track_up") == "track_up"

        val defaultUnit = getString(R.string.defaultUnit)
        val unitValue = prefs.getString("cb_units_list", defaultUnit) ?: defaultUnit
        // A unit preference that is not a number is logged, and the previous unit stays in effect.
        try {
            DistanceUnits.setDistanceUnit(Integer.parseInt(unitValue))
        } catch (nfe: NumberFormatException) {
            Logger.error(nfe)
        }
        try {
            val defaultCompassUnit = getString(R.string.defaultCompassUnit)
            DistanceUnits.setCompassUnit(
                Integer.parseInt(prefs.getString("cb_units_compass_list", defaultCompassUnit) ?: defaultCompassUnit)
            )
        } catch (nfe: NumberFormatException) {
            Logger.error(nfe)
        }

        // Unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        try {
            // A failed start, such as one refused while the app is in the background, is logged
            // and creation continues.
            startService(Intent(this, TrackingService::class.java))
        } catch (iex: Exception) {
            Logger.error(iex)
        }

        registerNetworkListener(cm)

        layerManager.setCallback(this)

        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("")

        northUpButton = findViewById(R.id.northUpButton)
        northUpButton.setOnClickListener { onNorthUpClick(this, it) }

        val fm = supportFragmentManager
        // The as casts expect the layout to contain both fragments; a missing one throws.
        navigationDrawerFragment = fm.findFragmentById(R.id.navigationDrawer) as NavigationDrawerFragment
        mapLegendFragment = fm.findFragmentById(R.id.mapLegend) as MapLegendFragment

        drawerLayout = findViewById(R.id.drawerLayout)
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.drawerScrim))
        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.drawerOpen,
            R.string.drawerClose
        )
        drawerLayout.setDrawerListener(DrawerListenerImpl(toggle, this))
        toggle.syncState()

        infoPanel = findViewById(R.id.infoPanel)
        progressBar = findViewById(R.id.progressBar)
        messageText = findViewById(R.id.messageText)
        statusContainer = infoPanel
        statusPgrBar = progressBar
        statusTV = messageText

        // True once CheckBoxDialogFragment.shouldShow no longer allows the overzoom hint.
        overzoomHintChecked = !CheckBoxDialogFragment.shouldShow(this, "overzoom_hint")
        // A recreated screen starts with the right drawer closed.
        if (savedInstanceState != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT)
        }

        showErrorReport(taskResult)

        // autoCenter is true exactly when the start intent was handled.
        autoCenter = handleIntent(intent)
        // The start layer loads on the Default dispatcher. Its error report is shown whether or
        // not a layer came back.
        CoroutineScope(Dispatchers.Main).launch {
            val layerMessageLog = withContext(Dispatchers.Default) {
                AddLayerCoroutine(
                    this@BaseMapActivity,
                    trackId
                )
            }
            val layer = layerMessageLog.first

            if (layer != null) {
                showAttribution(layer)

                // The stored zoom is clamped into the layer's range: a stored 20 on a layer of 0
                // to 18 starts at 18.
                val initialZoom = max(
                    layer.minZoomLevel,
                    min(layer.maxZoomLevel, lastZoom)
                )
                this@BaseMapActivity.mapView.initTileLayer(this@BaseMapActivity, cacheRootDir, layer, this@BaseMapActivity,
                    GeoPoint.toDegrees(lastLat), GeoPoint.toDegrees(lastLon), initialZoom)
            }

            showErrorReport(layerMessageLog.second)
        }

        // Subclasses add their content last, once the shared views exist.
        initContentView(rootView)
    }

    /**
     * Built from the current service flags. With new lists and mask 384 set, item 35 is added as
     * an always-shown action in place of item 2. Otherwise item 2 carries the tracking level icon,
     * and item 35 is added later with lower priority.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var addManagerItem = true
        try {
            val flags: Int = trackingService?.stateFlags ?: 0

            if (useNewLists && BitUtils.hasFlag(flags, 384)) {
                menu.add(Menu.NONE, 35, 0, trackItemTitle())
                    .setIcon(R.drawable.icTrackManager)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addManagerItem = false
            } else {
                menu.add(Menu.NONE, 2, 0, R.string.connectTracking)
                    .setIcon(ResourceMapper.getLevelRes(flags))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addManagerItem = true
            }

            createOptionsMenu(menu, flags)
        } catch (re: RemoteException) {
            Logger.error(re)
        }

        menu.add(Menu.NONE, 12, 0, R.string.layers)
            .setIcon(R.drawable.icLayers)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // If reading the flags threw above, addManagerItem is still true, so item 35 is added here
        // even though the tracking items were skipped.
        if (addManagerItem) {
            menu.add(Menu.NONE, 35, 0, trackItemTitle())
                .setIcon(R.drawable.icTrackManager)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        addMenuItem(menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(Menu.NONE, 11, 0, R.string.newRouteTitle).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 39, 0,
            R.string.clearSelection
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 15, 0, R.string.showDatafields).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 33, 0, R.string.mapLegend)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 1, 0, R.string.tripMaster)
        menu.add(Menu.NONE, 43, 0, R.string.mapPosition)

        val imMenu: SubMenu? = menu.addSubMenu(Menu.NONE, 17, 0,
            R.string.mapTiles)
        imMenu?.apply {
            add(Menu.NONE, 18, Menu.NONE,
                R.string.reloadTiles)
            add(Menu.NONE, 19, Menu.NONE,
                R.string.cachedMaps
            )
            add(Menu.NONE, 20, Menu.NONE, R.string.downloadTiles)
            // The submenu's own entry stays in the overflow.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        menu.addSubMenu(R.string.mapOverlays).apply {
            add(Menu.NONE, 28, Menu.NONE, R.string.showGrid)
            add(Menu.NONE, 324, Menu.NONE, R.string.gridLatLon)
            add(Menu.NONE, 325, Menu.NONE, R.string.gridUtm)
            add(Menu.NONE, 26, Menu.NONE, R.string.showCrosshair)
            add(Menu.NONE, 27, Menu.NONE, R.string.showCentreCoords)
        }
        menu.add(Menu.NONE, 16, Menu.NONE, R.string.saveAsPng)
        menu.add(Menu.NONE, 22, Menu.NONE, R.string.imageGrid)
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings)
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.help)

        menu.add(Menu.NONE, 38, Menu.NONE, R.string.about)
        menu.add(Menu.NONE, 311, Menu.NONE, R.string.buildInfo)

        val cacheMgrMenu: SubMenu = menu.addSubMenu(Menu.NONE, 320, 0, R.string.developer)
        cacheMgrMenu.add(Menu.NONE, 321,
            Menu.NONE, R.string.memoryAndCache)
        cacheMgrMenu.add(Menu.NONE, 323,
            Menu.NONE, R.string.centreAndZoom)
        cacheMgrMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, 37, Menu.NONE,
            R.string.menuImport
        )

        return true
    }

    /** Item 35 stops an active tracking route, else it starts add-waypoint mode. */
    private fun trackItemTitle() = if (isTrackingRouteActive()) R.string.stopRecording else R.string.add_wp

    /**
     * Teardown: the screen count is decremented, the layer callback dropped, the overlay manager
     * released, the legend detached, the map destroyed and the network and preference listeners
     * removed. Only a finishing screen also shuts down the downloader and clears the cache in the
     * background.
     */
    override fun onDestroy() {
        destroyed = true
        openMapScreens--

        layerManager.setCallback(null)
        layerManager2?.release()

        if (legendRegistered) {
            mapLegendFragment?.let {
                waypointRepository.removeListener(it)
                cache.removeListener(it)
                routeDatabase.removeListener(it)
                legendRegistered = false
            }
        }
        mapView.destroy()
        unregisterConnectivityListeners()
        getDefaultPrefs().unregisterOnSharedPreferenceChangeListener(this)

        licenseChecker?.dismiss()

        if (isFinishing) {
            ServiceLocator.getInstance(this).createDownloader(application).onDestroy()
            UnitConverter.clearCacheInBackground(this)
        }

        // super.onDestroy runs last, so the members used above are still usable.
        super.onDestroy()
    }

    lateinit var drawer: DrawerLayout

    private val isTablet: Boolean = false

    private val networkCallback2 by lazy { NetworkStateCallback() }

    private val connectivityReceiver3 by lazy { ConnectivityReceiver() }

    /**
     * The back key removes one layer per press, in this order: tutorial, left drawer, right
     * drawer, right panel, the first tagged fragment, the gesture handler's own state, then the
     * exit gate.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val fm = supportFragmentManager
                val tutorialFragment = fm.findFragmentByTag("frg_tut")
                if (tutorialFragment != null) {
                    fm.beginTransaction()
                        .setCustomAnimations(R.anim.tutorialEnter, R.anim.tutorialExit)
                        .remove(tutorialFragment).commit()
                    return true
                }
                // Drawers are closed before fragments, so the back key first clears what covers
                // the map.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT)
                    return true
                }
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }
                val rightFragment = fm.findFragmentByTag("emb.frag.right")
                if (rightFragment != null) {
                    fm.beginTransaction()
                        .setCustomAnimations(R.anim.rightPanelEnter, R.anim.rightPanelExit)
                        .remove(rightFragment).commit()
                    return true
                }
                // The tags are checked in this order, and only the first fragment found goes per
                // press.
                if (removeFragmentsByTag("emb.frag.left", "emb.frag", "emb.frag.right", "dialog", "layerToggle", "zscl")) {
                    return true
                }
                if (gestureHandler?.onBackPressed() == true) {
                    return true
                }
                if (checkPermissions()) {
                    // the first back press only warns, the second one leaves
                    if (!exitPending) {
                        Toast.makeText(this, R.string.exitHint, Toast.LENGTH_SHORT).show()
                        exitPending = true
                    } else {
                        stopTrackingService2()
                    }
                    return true
                }
                false
            }
            // Key L opens the legend drawer.
            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                true
            }
            // The search key starts the main action mode unless one is already active. The key
            // counts as consumed either way.
            KeyEvent.KEYCODE_SEARCH -> {
                val handler = gestureHandler
                if (handler != null && !handler.hasMainActionMode()) {
                    gestureHandler?.startMainActionMode()
                }
                true
            }
            else -> {
                // Other keys try the shortcuts first, then the superclass.
                if (handleShortcutKey(keyCode, event)) {
                    return true
                }
                super.onKeyDown(keyCode, event)
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    /**
     * handleIntent runs again for the new intent, but autoCenter is not changed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Items are dispatched by the ids given in onCreateOptionsMenu. Ids that do not match go to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                openTripMaster()
                true
            }

            2 -> {
                bindTrackingService()
                true
            }

            3 -> {
                openMapOptions()
                true
            }

            5 -> {
                openHelp()
                true
            }

            6 -> {
                val pos = mapView.getMapCenter()
                val uri = Uri.parse("geo:" + pos.latitude + "," + pos.longitude)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            }

            // Route creation needs a license. Without one the default message shows, and the item
            // still counts as handled.
            11 -> {
                if (!AppHelper.isLicensed(application)) {
                    AppHelper.showDefaultMessage(this)
                    return true
                }
                gestureHandler?.startRouteCreation()
                true
            }

            12 -> {
                refreshState()
                true
            }

            15 -> {
                datafieldContainer?.refresh()
                true
            }

            // Renders the map into an ARGB_8888 bitmap the size of the view and writes
            // 'render.png' to cacheDir at quality 100. A map not laid out yet (width 0) makes
            // createBitmap throw, and that is logged.
            16 -> {
                try {
                    val bmp = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
                    mapView.drawTo(bmp)
                    val outFile = File(cacheDir, "render.png")
                    FileOutputStream(outFile).use { fos ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        bmp.recycle()
                    }
                    Toast.makeText(this, "Rendered map to " + outFile.absolutePath, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Logger.logError(e)
                }
                true
            }

            // Copies the log to a share file named by year, month and day, with no zero padding
            // and Calendar.MONTH plus 1, so month index 2 is written as 3. The log is cleared
            // after sharing, and an IOException shows its message in a toast.
            310 -> {
                val logFile = Logger.logFile()
                if (logFile != null && logFile.exists()) {
                    try {
                        val cal = Calendar.getInstance()
                        val shareFileName = "atlsend-" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(
                            Calendar.DAY_OF_MONTH
                        ) + ".log"

                        val shareLogFile = ContentUriHelper.createShareFile(this, shareFileName)
                        FileUtils.copyFile(logFile, shareLogFile)
                        ContentUriHelper.shareFile(
                            this, shareLogFile, "", logFile.name, "", "text/plain"
                        )
                        Logger.clearLog()
                    } catch (e: IOException) {
                        Logger.logError(e)
                        Toast.makeText(this, e.toErrorMessage(), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "No log file yet.", Toast.LENGTH_SHORT).show()
                }
                true
            }

            311 -> {
                BuildInfoDialog.showDebugInfo(this)
                true
            }

            // Tiles reload only after checkOfflineAvailable passes.
            18 -> {
                if (checkOfflineAvailable()) {
                    resetMapLayer()
                }
                true
            }

            19 -> {
                startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
                true
            }

            // Only file-based layers offer tile seeding. The dialog receives their bounds and zoom
            // range.
            20 -> {
                val tl = mapView.tiledMapLayer
                if (tl is FileBasedMapLayer) {
                    val frag = TileSeedDialog()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.tileSeedQuestion) + "?")
                    args.putParcelable("bbox", tl.getBounds())
                    args.putInt("minz", tl.minZoom)
                    args.putInt("maxz", tl.maxZoom)
                    // the answer comes back to onResult under this item's id
                    args.putInt("action", 20)
                    frag.arguments = args
                    DialogHelper.show(this, frag)
                }
                true
            }

            // The chosen file comes back through onActivityResult with request 21.
            21 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.putExtra("start.dir", AppHelper.getCacheRootDir(this).absolutePath)
                startActivityForResult(intent, 21)
                true
            }

            22 -> {
                startActivity(Intent(this, ImageGridViewFragmentActivity::class.java))
                true
            }

            23 -> {
                showTutorial(0)
                true
            }

            300 -> {
                gestureHandler?.startMainActionMode()
                true
            }

            321 -> {
                DebugTools.runDebugTask(this)
                true
            }

            323 -> {
                DebugTools.runDebugTaskWith(this, MapPosition.fromMapView(mapView))
                true
            }

            // Items 324 and 325 set the grid's coordinate system and reset the view.
            324 -> {
                val f2 = layerManager2?.getOverlay(12) as GridOverlay?
                f2?.type = GridOverlay.CoordinateSystem.LATLON
                mapView.reset2()
                true
            }

            325 -> {
                val f2 = layerManager2?.getOverlay(12) as GridOverlay?
                f2?.type = GridOverlay.CoordinateSystem.UTM
                mapView.reset2()
                true
            }

            326 -> {
                val bbox = mapView.fillVisibleBoundingBox()
                Logger.logInfo("bbox: $bbox")
                true
            }

            160914 -> {
                // with exactly one point selected on the route overlay, navigate to it when it is at most 1 km away
                if (layerManager2?.hasOverlay(10) == true) {
                    val location = LocationProvider.lastKnownLocation(this)
                    if (location != null) {
                        val routeOverlay = layerManager2?.getOverlay(10) as RouteOverlay
                        if (routeOverlay.getMode() == 1) {
                            val pointIds = routeOverlay.getPointIds()
                            if (pointIds.size == 1) {
                                val pointId = pointIds.first()
                                val point = routeDatabase.getPoint(pointId)
                                // Example: a point 850 m away starts navigation, and one 1200 m
                                // away falls through to the superclass.
                                if (point != null && GeoMath.pointDistance(GeoPoint.fromLocation(location), point) <= 1000.0) {
                                    trackingService?.startNavigation(pointId)
                                    return true
                                }
                            }
                        }
                    }
                }
                // Every unmet condition passes the item on to the superclass.
                super.onOptionsItemSelected(item)
            }

            // Item 26 (crosshair) fetches overlay 102 and resets the view, item 27 (centre
            // coordinates) fetches overlay 103, and item 28 (grid) fetches overlay 12.
            26 -> {
                layerManager2?.getOverlay(102)
                mapView.reset2()
                true
            }

            27 -> {
                layerManager2?.getOverlay(103)
                true
            }

            28 -> {
                layerManager2?.getOverlay(12)
                true
            }

            // Fits the file-based layer and outlines its bounds with a BboxOverlay added to the
            // view.
            31 -> {
                val tl = mapView.tiledMapLayer
                if (tl is FileBasedMapLayer) {
                    centerOnLocation(tl)
                    mapView.addViewOverlay(BboxOverlay(this, tl.getBounds()))
                    mapView.reset2()
                }
                true
            }

            32 -> {
                try {
                    // Without external storage the method returns true and shows nothing.
                    val tilesDir = getExternalFilesDir(null) ?: return true
                    Toast.makeText(this, layerManager.cacheFileFor(tilesDir).absolutePath, Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Logger.logError(e)
                }
                true
            }

            33 -> {
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                }
                true
            }

            34 -> true

            // The same test as trackItemTitle, so the action matches the title shown.
            35 -> {
                if (isTrackingRouteActive()) {
                    stopRecording()
                } else {
                    gestureHandler?.startAddWaypointMode()
                }
                true
            }

            37 -> {
                ImportLauncher.startImport(this)
                true
            }

            38 -> {
                DialogHelper.show(this, InfoDialog())
                true
            }

            39 -> {
                gestureHandler?.resetSelection()
                true
            }

            42 -> {
                try {
                    trackingService?.sendTestValues(14.42, 11780.0, 23.0, 23.0)
                } catch (e: RemoteException) {
                    Logger.logError(e)
                }
                true
            }

            // The position dialog receives the zoom, the centre and the base layer id, or -1
            // without a layer.
            43 -> {
                val dialog = MapPositionDialog()
                val args = Bundle()
                args.putInt("zoom", mapView.zoomLevel)
                args.putParcelable("cp", mapView.getMapCenter())
                val tl = mapView.tiledMapLayer
                args.putLong("tc_id", tl?.id ?: -1L)
                dialog.arguments = args
                DialogHelper.show(this, dialog)
                true
            }

            // Toggles AnimatedMapViewFragment under the tag 'frag_44'.
            44 -> {
                val fm = this.supportFragmentManager
                val fragment = fm.findFragmentByTag("frag_44")
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                } else {
                    fm.beginTransaction().add(rootView.id, AnimatedMapViewFragment(), "frag_44").commit()
                }
                true
            }

            45 -> {
                mapView.setMapMode(3)
                mapView.reset2()
                true
            }

            46 -> {
                // Shares the layer cache file. A blank file name falls back to
                // R.string.unnamedFile.
                CoroutineScope(Dispatchers.Main).launch {
                    val file = withContext(Dispatchers.IO) {
                        layerManager.cacheFileFor(cacheDir)
                    }
                    val name = file.name
                    val subject = if (!name.isBlank()) {
                        name.trim()
                    } else {
                        getString(R.string.unnamedFile)
                    }
                    ContentUriHelper.shareFileAs(this@BaseMapActivity, file, null, subject)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private val zoomCtrls: SMZoomControls get() = zoomControls

    private var overzoomHintEnabled = false

    private var northUpButtonPending = false // North-up button still has to be shown

    /**
     * Only while it is true are autoCenter and trackUp saved and restored across a recreation.
     */
    private var needCheckLocSync = false

    /**
     * Parcelable description of a layer to be applied to the map.
     */
    class ActivityState(val layerId: Long, val isOverlay: Boolean, val title: String?, val message: String?, bbox: BoundingBox?) : Parcelable {
        var bbox: BoundingBox? = bbox
            private set

        /**
         * The read order must match writeToParcel: a long, a byte flag, two strings, then the
         * parcelable.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte().toInt() != 0,
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(layerId)
            // The boolean is written as the byte 1 or 0, because Parcel.writeBoolean exists only
            // from API 29.
            parcel.writeByte(if (isOverlay) 1.toByte() else 0.toByte())
            parcel.writeString(title)
            parcel.writeString(message)
            parcel.writeParcelable(bbox, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object factory {

            /**
             * The title is the layer name and the message a formatted string with it, so
             * showPendingLayerInfo asks before applying the state.
             */
            fun fromLayerInfo(ctx: Context, layerInfo: LayerRepository.LayerInfo): ActivityState {
                return ActivityState(
                    layerInfo.id,
                    layerInfo.isOverlay,
                    layerInfo.name,
                    ctx.getString(R.string.with_name_lower_v2, layerInfo.name),
                    layerInfo.bbox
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

    /**
     * Created on first use, through the adManager property.
     */
    private val adManagerLazy = lazy { AdManager(this) }

    protected val adManager: AdManager get() = adManagerLazy.value

    override fun getLastTileTime(index: Int): Long {
        return currentLayerId
    }

    /**
     * Brings back the north-up button that hideMapControls faded out, one time.
     * northUpButtonPending keeps a button hidden for another reason from coming back.
     */
    fun updateNorthUpButton2() {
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

    /**
     * Exceptions from applyTrackingFlags are logged here, so they do not reach the posting UI
     * thread.
     */
    protected open fun updateViewport(w: Int, h: Int) {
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

    /**
     * Shows the overlay that syncMenuItem hid; before that, there is nothing to show.
     */
    fun refreshOverlay() {
        cachedItem?.isVisible = true
    }

    /** Redraws the map view; the map's fragments call it when they change what lies on the map. */
    fun refreshMapView() {
        mapView.refresh()
    }

    /** Binds to the tracking service, starting it if needed, with the activity's connection. */
    private fun bindTrackingService() {
        bindService(Intent(this, TrackingService::class.java), locationSource, Context.BIND_AUTO_CREATE)
    }

    /** A layer can be used once it has loaded. */
    private fun canUseLayer(layer: TiledMapLayer?): Boolean = layer != null

    /** Shows the routes on the route overlay one after the other. */
    private fun showRoutes(routeIds: LongArray) {
        // Each id is loaded and fitted in turn, so the map ends on the last route.
        for (id in routeIds) showRouteOnMap(id)
    }

    /**
     * Puts the track on the track overlay. Returns the bounds of its segment [segment] (of the
     * whole track when it has no such segment), or null for an unknown or empty track.
     */
    private fun buildTrackOverlay(ctx: Context, mgr: MapOverlayManager, trackId: Long, segment: Int, center: Boolean): BoundingBox? {
        // An unknown track returns null before anything is drawn.
        val track = cache.getTrack(trackId) ?: return null
        (mgr.getOverlay(3) as TrackOverlay?)?.addWaypoint(track, MapOverlayManager.getTrackColor(getDefaultPrefs(), ctx, 0))
        val segments = track.segments
        // Example: segment 1 of a three-segment track uses that segment's points, while 5 or -1
        // falls back to all segments.
        val points = if (segment in segments.indices) segments[segment].points else segments.flatMap { it.points }
        return if (points.isEmpty()) null else BoundingBox.fromPoints(points)
    }

    /**
     * Puts the tracks on the track overlay, each coloured by its position in [trackIds], and
     * returns the bounds of all their points (null when there are none).
     */
    private fun refreshTrackOverlays(mgr: MapOverlayManager, trackIds: LongArray, ctx: Context, center: Boolean): BoundingBox? {
        // Without a track overlay nothing is drawn and null is returned.
        val overlay = mgr.getOverlay(3) as TrackOverlay? ?: return null
        var bbox: BoundingBox? = null
        // Colours follow the position in the array: the first track gets colour 0, the second
        // colour 1.
        trackIds.forEachIndexed { index, id ->
            cache.getTrack(id)?.let { track ->
                overlay.addWaypoint(track, MapOverlayManager.getTrackColor(getDefaultPrefs(), ctx, index))
                val points = track.segments.flatMap { it.points }
                // bbox grows by each track's bounds. Tracks without points and unknown ids are
                // skipped.
                if (points.isNotEmpty()) bbox = BoundingBox.fromPoints(points).extend(bbox)
            }
        }
        return bbox
    }

    /** Puts the waypoints [ids] on the waypoint overlay and returns their bounds (null for none). */
    private fun loadBoundsFor(mgr: MapOverlayManager, ids: LongArray): BoundingBox? {
        // An empty or null result returns null, and nothing is added.
        val wps = waypointRepository.getWaypointsByIds(ids)
        if (wps.isNullOrEmpty()) return null
        (mgr.getOverlay(2) as WaypointLabelOverlay?)?.let { o -> wps.forEach { o.addWaypoint(it) } }
        // The bounds cover all the found waypoints, not the requested ids.
        return BoundingBox.fromPoints(wps)
    }

    fun setupToolbar() {
        UndoHintHelper.attach(this, toolbar)
    }

    fun restoreToolbar() = setupToolbar()

    fun hideZoomButtons() = UndoHintHelper.fadeOut(zoomCtrlsContainer)

    fun showZoomButtons() = UndoHintHelper.fadeIn(zoomCtrlsContainer)

    /**
     * Hides the north-up button and the datafields while a panel covers the map;
     * updateNorthUpButton2() and hideDatafield() bring them back.
     */
    fun hideMapControls() {
        if (northUpButton.visibility == View.VISIBLE) {
            UndoHintHelper.fadeOut(northUpButton)
            northUpButtonPending = true
        }
        hideDatafieldsIfVisible()
    }

    /** A stored shape is drawn on the map in its style, and the map moves to it. */
    private fun showVectorFts(activity: BaseMapActivity, featureId: Long) {
        // An unknown feature id returns without changing the map.
        val src = ShapesManager.getInstance(activity).getSource(featureId) ?: return
        activity.mapView.addOverlay(EditGDObjectStylePropertiesWithMapActivity.ShapeOverlay(src,
            activity.styleRepository.styleOf(featureId), activity.resources.displayMetrics.density))
        // The map fits all points of the shape.
        activity.zoomToLayerExtent(BoundingBox.fromPoints(src.allPoints()))
    }

    /** A stored measurement is measured again on the map with its points, which the map shows. */
    private fun showMeasurement(activity: BaseMapActivity, measurementId: Long) {
        // Each missing piece (measurement, controller or overlay) ends the method without changes.
        val shape = MeasureManager.getInstance(activity).getMeasurement(measurementId) ?: return
        val ctl = activity.gestureHandler?.startMeasuring() ?: return
        val measure = ctl.overlay ?: return
        // The type is changed first, so the points that follow are set in the stored type.
        if (shape.type != measure.type) measure.changeType(activity.mapView, shape.type)
        shape.points.forEach { measure.setPoints(activity.mapView, it) }
        ctl.refresh()
        if (shape.points.isNotEmpty()) activity.zoomToLayerExtent(BoundingBox.fromPoints(shape.points))
    }

    /** Measuring starts with the waypoints as its points, and the map shows them all. */
    private fun measureWaypoints(activity: BaseMapActivity, wpIds: LongArray) {
        val wps = activity.waypointRepository.getWaypointsByIds(wpIds)
        if (wps.isNullOrEmpty()) return
        val ctl = activity.gestureHandler?.startMeasuring() ?: return
        val measure = ctl.overlay ?: return
        wps.forEach { measure.setPoints(activity.mapView, GeoPoint(it.latitude, it.longitude)) }
        ctl.refresh()
        activity.zoomToLayerExtent(BoundingBox.fromPoints(wps))
    }

    /** A bulk download: its layer becomes the base layer and the map shows the downloaded area. */
    private fun showCachedLayer(activity: BaseMapActivity, blkDlId: Long) {
        // -1 means no download id.
        if (blkDlId == -1L) return
        val mgr = BulkDownloadManager.companion.getInstance(activity)
        val info = mgr.getDownload(blkDlId) ?: return
        // The base layer switches without the scale check, and the map then fits the download area
        // when it is known.
        mgr.getTileCacheInfo(activity, info)?.let { activity.switchMapLayer(it, false) }
        info.bbox?.let { activity.zoomToLayerExtent(it) }
    }

    /** The area of a bulk download (extra "blkDlId") or a box in the extras is shown. */
    private fun handleBdAmIntent(activity: BaseMapActivity, intent: Intent) {
        // A download id wins. Otherwise the intent's extras go to zoomToBundleBBox.
        val blkDlId = intent.getLongExtra("blkDlId", -1L)
        if (blkDlId != -1L) {
            showCachedLayer(activity, blkDlId)
        } else {
            intent.extras?.let { activity.zoomToBundleBBox(it) }
        }
    }

    /** A new route starts empty in the editor; an existing one is loaded into it. */
    private fun openRouteEditor(ri: RouteInfo, newRoute: Boolean) {
        if (newRoute) gestureHandler?.startRouteCreation() else gestureHandler?.showRouteEdit(ri.id)
    }

    /** Brings the screen in line with the tracking service's current state. */
    private fun syncSettings() = applyTrackingServiceFlags()

    /**
     * While paused no location reaches the overlays; the last update (bearing, accuracy) is
     * dropped so a stale one is not drawn on return.
     */
    private fun releaseOverlays() {
        // Passes null to the overlay manager so it holds no location while the screen is paused.
        layerManager2?.updateLocation(null, null, false)
    }

    fun emptyResult(): Unit? {
        return null
    }

    /**
     * Shows the data field container if it is pending and not yet visible.
     */
    fun hideDatafield() {
        // Only datafields hidden by hideDatafieldsIfVisible come back.
        if (datafieldPending && datafieldContainer?.visibility != View.VISIBLE) {
            setDatafieldsVisible(true)
            datafieldContainer?.show()
            datafieldPending = false
        }
    }

    /**
     * Restores the overlay manager and gesture handler state plus prevLayerId. autoCenter and
     * trackUp come back only when the saved state set needCheckLocSync.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.info("TileMapView: onRestoreInstanceState()")

        layerManager2?.restoreState(this, savedInstanceState)
        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            prevLayerId = savedInstanceState.getLong("bkey.prev.layer.id")
        }

        if (savedInstanceState.containsKey("bkey.need_check_loc_sync")) {
            needCheckLocSync = savedInstanceState.getBoolean("bkey.need_check_loc_sync")
            if (needCheckLocSync) {
                autoCenter = savedInstanceState.getBoolean("bkey.map_in_sync")
                // 'bkey.map_northup' is stored inverted, so true means trackUp is false.
                trackUp = !savedInstanceState.getBoolean("bkey.map_northup")
            }
        }

        gestureHandler?.restoreState(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        Logger.info("TileMapActivity: onPause()")

        // The registry's markers are reset here, so whatever other screens record from now on is
        // what onResume applies.
        WaypointRegistry.apply {
            firstTimestamp = -1
            trackPoints = null
            routePoints = null
        }

        // Unbinding stops positions from arriving while paused, and onResume binds again.
        releaseTrackingState()
        releaseOverlays()
        // Saved on every pause, so the next onCreate starts at this view.
        saveMapState()

        datafieldContainer?.pause()

        // Shared repositories are closed only when the activity is really finishing, not on a
        // pause for a configuration change or a background trip, and no other map screen uses them.
        if (isFinishing && openMapScreens == 1) {
            Logger.info("TileMapActivity: shutDown()")

            LayerRepository.close()
            WaypointRepository.close()
            TrackDatabase.close()
            RouteDatabase.close()
            TrackDatabase.close()
            LayerRepository.close()

            MapAppSpecificsLoader.reset()
        }

    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(15)?.apply {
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
            // serviceBound takes bindService's result, so a refused bind is tried again on the
            // next resume.
            serviceBound = bindService(bindIntent, locationSource, Context.BIND_AUTO_CREATE)
        }

        layerManager2?.let { lm ->
            WaypointRegistry.apply {
                // -1 means no waypoint to add.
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

        WaypointRegistry.apply {
            // lastTimestamp holds a waypoint id. The waypoint is added to the label overlay,
            // overlay 24 is removed, and the id is reset to -1 even when the waypoint no longer
            // exists.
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

        // The zoom controls update only after the map has loaded; onResumeMap covers the first
        // time.
        if (mapLoaded) {
            updateZoomControls(mapView.zoomLevel)
        }

        val appSpecifics = MapAppSpecificsLoader.getInstance(this)
        // A cache name is shown once and cleared. In that case pendingState waits for a later
        // resume.
        appSpecifics.cacheName?.also { layerName ->
            val fragment = AlertDialogFragment()
            val args = Bundle()
            args.putString("msg", layerName)
            args.putBoolean("bt.neg.visible", false)
            fragment.arguments = args
            DialogHelper.showDialog(this, fragment)
            appSpecifics.cacheName = null // reset cache name
        } ?: run {
            pendingState?.apply {
                restoreState(this)
            }
            // applied once, so a later resume keeps the layer and place the user has since chosen
            pendingState = null
            showPendingLayerInfo()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Also saves the overlay id, prevLayerId when it is set, and the follow and orientation
        // flags only while needCheckLocSync is true.
        layerManager2?.saveState(outState)

        mapView.tiledOverlay?.apply {
            outState.putLong("bkey.overlay.id", id)
        }
        if (prevLayerId != -1L) {
            outState.putLong("bkey.prev.layer.id", prevLayerId)
        }

        if (needCheckLocSync) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", autoCenter)
            outState.putBoolean("bkey.map_northup", !trackUp)
        }

        gestureHandler?.saveState(outState)
    }

    /**
     * Applies a changed setting to the live view. Every key except the toolbar position ends with
     * reset2, and the gesture handler sees every key.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) return

        var doReset = true
        var refreshListOvls = false

        when (key) {
            "map_tb_bottom" -> {
                darkTheme = prefs.getBoolean(key, false)
                // The toolbar position decides the layout, so the activity is recreated and no
                // reset follows.
                recreate()
                doReset = false
            }
            "map.scale" -> {
                if (mapView.isScaleAvailable) applyBaseScale(prefs.getFloat(key, 1f))
            }
            "cb_keep_display_active" -> mapView.keepScreenOn = prefs.getBoolean(key, false)

            "cb_tap_zoom" -> mapView.tapZoomEnabled = prefs.getBoolean(key, false)

            "cb_zoom_animation" -> mapView.setShowZoomAnimation(prefs.getBoolean(key, true))

            "cb_overzoom" -> mapView.setFlag(16, prefs.getBoolean(key, true))

            "cb_map_pinch_rotate" -> mapView.setFlag(8, prefs.getBoolean(key, true))

            "cb_dovl_on_zoom" -> mapView.setFlag(32, prefs.getBoolean(key, true))

            "cb_scale" -> {
                // Turning the scalebar off removes overlay 11; turning it on creates it again
                // through updateScalebar.
                if (prefs.getBoolean(key, false)) {
                    updateScalebar()
                } else {
                    layerManager2?.removeOverlay(11)
                }
            }

            "pref_list_map_zoombuttons_type" -> prefs.getString(key, "normal").let { type ->
                zoomCtrls.setType(
                    if ("large" == type) {
                        SMZoomControls.Type.Large
                    } else {
                        SMZoomControls.Type.Normal
                    }
                )
            }

            "pref_list_map_orientation" -> {
                trackUp = "track_up" == prefs.getString(key, "track_up")
            }

            "cb_units_compass_list", "cb_units_list" -> {
                // Either unit key re-reads both units. A value that is not a number keeps the old
                // unit. The route overlay is refreshed so its labels use the new units.
                prefs.getString("cb_units_list", null)?.toIntOrNull()?.let { DistanceUnits.setDistanceUnit(it) }
                prefs.getString("cb_units_compass_list", null)?.toIntOrNull()?.let { DistanceUnits.setCompassUnit(it) }
                refreshListOvls = true
            }
        }

        if (refreshListOvls) {
            layerManager2?.let { om ->
                if (om.hasOverlay(10)) {
                    om.getOverlay(10)?.let { routeOverlay ->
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
        // A tap (also the lift that ends a long press, whose point onScroll placed) goes to the
        // gesture handler's press handling: the location dot's sheet, or the sheet is closed.
        return gestureHandler?.onGestureLongPress(e) == true
    }

    /**
     * The gesture handler gets the touch first. If it declines, an open zoom slider is removed;
     * otherwise a first or extra finger going down may end follow mode. It returns true only when
     * the handler consumed the touch.
     */
    override fun onMapTouch2(ev: MotionEvent): Boolean {
        if (gestureHandler?.onTouchEvent(ev) == true) {
            return true
        } else if (ZoomUndoFragment.isViewCreated()) {
            supportFragmentManager.findFragmentByTag("zscl")?.also { fragment ->
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        } else {
            when (ev.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> stopFollowingIfFlagged()
            }
        }
        return false
    }

    /**
     * Refreshes the overlays for the current flags. With an overlay shown, it clears the overlay
     * and removes its state fragment, logging a RemoteException.
     */
    override fun clearTiledOverlay(id: Int) {
        try {
            layerManager2?.refreshOverlays(trackingService?.stateFlags ?: 0)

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

    /**
     * Updates the zoom UI on every scale change. The overzoom Snackbar needs the hint enabled, a
     * step above the last announced one and 15 s since the last Snackbar.
     */
    override fun onScaleChanged(newMatrixScale: Float) {
        updateZoomControls(mapView.zoomLevel)
        val stepSize = mapView.overZoomStep
        val baseScale = mapView.baseScale
        applyZoomScale(baseScale, stepSize)

        val now = System.currentTimeMillis()
        // Example: step 0 to 1 at 0 s shows it; step 1 to 2 at 10 s does not; at 20 s step 2 still
        // shows it, since 2 is above the stored 1.
        if (overzoomHintEnabled && stepSize > lastOverZoomStep && now - lastLocationTime > 15000L) {
            refreshMapView()
            Snackbar.make(rootView, R.string.overzoom_snackbar_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.update) { v ->
                    onOverzoomHintClick(this@BaseMapActivity, v)
                }.show()
            lastLocationTime = now
            lastOverZoomStep = stepSize
        }
    }

    /**
     * Only Parcelable entries survive the filter. A location, if given, goes under 'loc.prc'.
     */
    open fun openSearchResults(title: String, loc: Location?, results: List<*>) {
        startActivity(Intent(this, SearchResultFragmentActivity2::class.java).apply {
            putExtra("title", title)
            putParcelableArrayListExtra("results", ArrayList(results.filterIsInstance<android.os.Parcelable>()))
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

    /** Takes the toolbar off the map (the navigation panel's place); [setupToolbar] brings it back. */
    fun hideToolbar() = UndoHintHelper.hide(this, toolbar)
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
    return if (searchResults.isEmpty()) null
    else {
        // MODE_PRIVATE, the int 0, fills the flag argument. This activity returns its map view for
        // any flag.
        val mapView = tileMapCallback.getPrimaryMapView(Context.MODE_PRIVATE)

        when (searchResults.size) {
            // A single place becomes the selection and keeps the current zoom, or 16 without a map
            // view.
            1 -> {
                val wp = searchResults[0]
                outWaypointToSelect.element = wp
                BaseMapActivity.CenterZoom(wp, mapView?.getZoomLevel() ?: 16)
            }
            else -> {
                // With several places, empty bounds give null and the map stays put. Otherwise the
                // result is the centre of all places at their fitting zoom, or 14 without a view.
                val ext = BoundingBox.fromPoints(searchResults).takeIf { !it.isEmpty() }
                val newZoom = ext?.let { mapView?.getZoomLevelForBounds(it) } ?: 14
                ext?.let { BaseMapActivity.CenterZoom(it.getCenter(), newZoom) }
            }
        }
    }
}

/** The map screen under the name its fragments use. */
typealias TileMapActivity = BaseMapActivity

/**
 * Stores the waypoint added at the map centre, shows it on the waypoint overlay and says so; run
 * directly offline, and after the address lookup ([loadAddressCoroutine]) online.
 */
internal fun applySettings(repo: WaypointRepository, activity: BaseMapActivity, waypoint: Waypoint) {
    // Stored first, then shown on the label overlay and announced in a toast with the waypoint's
    // name.
    repo.insertWaypointRecord(waypoint)
    val overlay = activity.moduleProvider?.getOverlay(2) as WaypointLabelOverlay?
    overlay?.addWaypoint(waypoint)
    activity.mapView.redraw()
    Toast.makeText(
        activity,
        activity.getString(R.string.waypointSaved, waypoint.name),
        Toast.LENGTH_SHORT
    ).show()
}
