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
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import app.dialogs.CheckBoxDialogFragment
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.EnterNameDialog
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.SingleChoiceDialog
import app.geo.BitUtils
import app.geo.DistanceUnits
import app.geo.Logger
import common.CommonStrings
import geom.GeoPoint
import geom.GeoPoint2
import layers.LayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Base implementation for map-based activity.
 */
abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointSelector.OnWaypointSelectedListener, TrackSelector.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, EnterNameDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadCallback {

    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls

    private lateinit var attributionContainer: LinearLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var btToggleOverlayOpacity: ImageButton
    private lateinit var btCloseOverlayOpacity: ImageButton
    private lateinit var seekbarOverlayOpacity: WideSeekbar

    private lateinit var vibrator: Vibrator

    private lateinit var tvZoomScale: TextView

    private lateinit var tvOverZoom: TextView
    private lateinit var infoPanel: View
    private lateinit var progressBar: AProgressbar
    private lateinit var messageText: TextView
    private lateinit var northUpButton: NorthUpButton
    private lateinit var locationSyncButton: FadeButton
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var mapLegendFragment: MapLegendFragment? = null
    /**
     * This tracks whether the legend fragment is attached as a listener, so that onDestroy removes
     * it only once.
     */
    private var legendRegistered = false

    private var licenseChecker: LaunchPromptBase? = null

    private var toolbarAtBottom = false

    private var destroyed = false
    private var contentView: View? = null

    private var connectivityReceiver: BroadcastReceiver? = null
    private var pendingRunnable: Runnable? = null

    private var autoCenter = false
    private var recoveryMode = false
    private var mapLoaded = false
    private var useNewLists = false
    private var overzoomHintChecked = false
    private var lastActionTime = 0L
    private var paused = false
    private var firstResume = true
    private var trackUp = true

    class MapPosition(val center: GeoPoint2, val zoom: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Regaining a network refreshes the map so tiles can load again. Losing it only switches to
     * offline mode.
     */
    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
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

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as false, which marks the map as online.
            val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
            mapView.setOffline(noConnectivity)
        }
    }

    private lateinit var layerManager: LayerManager

    private var layerManager2: MapOverlayManager? = null

    private lateinit var gestureHandler: TileMapInteractions

    private val mapViewModel: MapViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = defaultPrefs
        val nrStarts = prefs.getInt("app_sc", 0)
        adManager.setAppStartCount(nrStarts)
        toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
        // The layout depends on the toolbar position, so it must be set before any findViewById
        // call.
        setContentView(getMenuLayoutId(toolbarAtBottom))
        rootLayout = findViewById(ViewIds.rootLayout)

        mapLoaded = false

        val cacheRootDir = UnitConverter.getCacheRootDir(this)
        intent?.apply {
            if (hasExtra("frst.strt")) {
                adManager.setFirstStart(getBooleanExtra("frst.strt", false))
                // Removing the extra means a later onCreate with the same intent is not treated as
                // a first start again.
                if (adManager.isFirstStart()) removeExtra("frst.strt")
            }

            recoveryMode = getBooleanExtra("recovery_mode", false)
        }
        val taskResult = MessageLog()
        val trackId: Long = resolveStartTrackId(prefs, intent)

        layerManager = LayerManager.getInstance(this)
        // The last position is stored as integer micro-degrees, so 48137154 means 48.137154°.
        // Without a saved position the map opens at 0/0 with zoom 1.
        val lastLat: Int = prefs.getInt("map.lat", 0)
        val lastLon: Int = prefs.getInt("map.lon", 0)
        val lastZoom: Int = prefs.getInt("map.zoom", 1)

        mapView = findViewById(ViewIds.mapView)

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // A null active network counts as offline.
        val isConnected = (networkInfo != null && networkInfo.isConnected)
        mapView.setOffline(!isConnected)

        layerManager2 = MapOverlayManager(this, mapView, mapViewModel)

        gestureHandler = TileMapInteractions(this)

        zoomControls = findViewById(ViewIds.zoomControls)
        val zoomButtonTypeStr = prefs.getString("pref_list_map_zoombuttons_type", "normal")
        if (zoomButtonTypeStr == "large") {
            zoomControls.setType(SMZoomControls.Type.Large)
        }

        contentView = findViewById(ViewIds.contentView)
        zoomControls.setOnZoomClickListener(object : SMZoomControls.ZoomClickListener {
            override fun onZoomCenterClick() {
                isFollowing
            }

            override fun onZoomInClick() {
                mapView.zoomIn(null)
            }

            override fun onZoomOutClick() {
                mapView.zoomOut(null)
            }

            override fun onZoomCenterLongClick(): Boolean {
                return isFollowing
            }
        })

        tvZoomScale = findViewById(ViewIds.tvZoomScale)
        tvZoomScale.setOnClickListener(this::onZoomSliderClick)
        tvOverZoom = findViewById(ViewIds.tvOverZoom)
        tvOverZoom.setOnClickListener(this::onOverzoomTvHintClick)
        locationSyncButton = findViewById(ViewIds.locationSyncButton)
        locationSyncButton.setOnClickListener(this::onUpButtonClick)
        attributionContainer = findViewById(ViewIds.attributionContainer)
        attributionContainer.setOnClickListener(this::onAttributionClick)

        viewSwitcher = findViewById(ViewIds.viewSwitcher)
        btToggleOverlayOpacity = findViewById(ViewIds.btToggleOverlayOpacity)
        btCloseOverlayOpacity = findViewById(ViewIds.btCloseOverlayOpacity)
        seekbarOverlayOpacity = findViewById(ViewIds.seekbarOverlayOpacity)
        btToggleOverlayOpacity.setOnClickListener(this::onOverlayToggle)
        btCloseOverlayOpacity.setOnClickListener(this::resetOverlay)

        val valueMapper: WideSeekbar.RangeValueMapper<Float> = WideSeekbar.PercentValueMapper()
        seekbarOverlayOpacity.setValueMapper(valueMapper)
        valueMapper.setListener(object : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(newValue: Float, fromUser: Boolean) {
                val l = mapView.tiledOverlay
                if (l != null) {
                    // opacity is kept between 10 and 100 percent
                    val newOpacity = min(100f, max(10f, newValue))
                    // Skipping unchanged values avoids a redundant refresh and database write on
                    // every seekbar callback. For example, dragging to 5 clamps to 10, and further
                    // drags below 10 do nothing.
                    if (l.opacity != newOpacity) {
                        l.opacity = newOpacity
                        Logger.i("newOpacity: $newOpacity")
                        mapView.refresh()

                        // The new opacity is persisted on an IO thread and truncated to an integer
                        // percent, so 55.7 is stored as 55.
                        CoroutineScope(Dispatchers.IO).launch {
                            TileCacheDbHandler(this@BaseMapActivity).updateLayerOpacity(
                                l.getId(),
                                newOpacity.toInt()
                            )
                        }
                    }
                }
            }
        })

        licenseChecker = ServiceLocator.getInstance(this).createMenuHandler(this)
        licenseChecker?.showPrompt(this, object : LaunchPromptCallback {
            override fun onCheckFailed() {
                // If the activity is already finishing, the failure screen is not launched a
                // second time.
                if (isFinishing) return

                val intent = Intent(this@BaseMapActivity, LCFActivity::class.java)
                startActivity(intent)
                finish()
            }
        })

        mapView.apply {
            setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false))
            setTapZoomEnabled(prefs.getBoolean("cb_tap_zoom", true))
            setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
            // Each bit flag on the map view is driven by its own boolean preference, and all
            // default to true.
            setFlag(16, prefs.getBoolean("cb_overzoom", true))
            setFlag(32, prefs.getBoolean("cb_dovl_on_zoom", true))
            setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true))
        }

        trackUp = prefs.getString("pref_list_map_orientation", "track_up") == "track_up"

        val defaultUnit = getString(StringIds.defaultUnit)
        val unitValue = prefs.getString("cb_units_list", defaultUnit) ?: defaultUnit
        try {
            // On a malformed stored value the error is logged and the previously set unit stays in
            // effect.
            DistanceUnits.setDistanceUnit(Integer.parseInt(unitValue))
        } catch (nfe: NumberFormatException) {
            Logger.error(nfe)
        }
        try {
            val defaultCompassUnit = getString(StringIds.defaultCompassUnit)
            DistanceUnits.setCompassUnit(
                Integer.parseInt(prefs.getString("cb_units_compass_list", defaultCompassUnit) ?: defaultCompassUnit)
            )
        } catch (nfe: NumberFormatException) {
            Logger.error(nfe)
        }

        // This is paired with the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        try {
            // Any failure to start the service is logged, and map setup continues without it.
            startService(Intent(this, TrackingService::class.java))
        } catch (iex: Exception) {
            Logger.error(iex)
        }

        watchConnectivity(cm)

        layerManager.setCallback(this)

        toolbar = findViewById(ViewIds.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("")

        northUpButton = findViewById(ViewIds.northUpButton)
        northUpButton.setOnClickListener(this::onNorthUpClick)

        val fm = supportFragmentManager
        navigationDrawerFragment = fm.findFragmentById(ViewIds.navigationDrawer) as NavigationDrawerFragment
        mapLegendFragment = fm.findFragmentById(ViewIds.mapLegend) as MapLegendFragment

        drawerLayout = findViewById(ViewIds.drawerLayout)
        drawerLayout.setScrimColor(ContextCompat.getColor(this, ColorIds.drawerScrim))
        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            CommonStrings.drawerOpen,
            StringIds.drawerClose
        )
        // Drawer events are forwarded to the toggle so the toolbar icon follows the drawer state.
        drawerLayout.setDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                toggle.onDrawerSlide(drawerView, slideOffset)
            }

            override fun onDrawerOpened(drawerView: View) {
                toggle.onDrawerOpened(drawerView)
            }

            override fun onDrawerClosed(drawerView: View) {
                toggle.onDrawerClosed(drawerView)
            }

            override fun onDrawerStateChanged(newState: Int) {
                toggle.onDrawerStateChanged(newState)
            }
        })
        // This aligns the toggle icon with the drawer state right after setup.
        toggle.syncState()

        infoPanel = findViewById(ViewIds.infoPanel)
        progressBar = findViewById(ViewIds.progressBar)
        messageText = findViewById(ViewIds.messageText)

        overzoomHintChecked = CheckBoxDialogFragment.isChecked(this, "overzoom_hint")
        // On re-creation the right-hand drawer is closed rather than restored open.
        if (savedInstanceState != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT)
        }

        showErrorReport(taskResult)

        autoCenter = handleIntent(intent)
        // The layer is resolved off the main thread, but the map and attribution are set up back
        // on Main. If no layer results, the map is left uninitialised, and the message log is
        // shown either way.
        CoroutineScope(Dispatchers.Main).launch {
            val layerMessageLog = withContext(Dispatchers.Default) {
                AddLayerCoroutine(
                    this@BaseMapActivity,
                    trackId
                )
            }
            val layer = layerMessageLog.first

            if (layer != null) {
                showLayerAttribution(layer)

                // The saved zoom is clamped into the layer's supported range, e.g. with min 2 and
                // max 18 a saved zoom of 20 becomes 18 and a saved zoom of 1 becomes 2.
                val initialZoom = max(
                    layer.minZoomLevel,
                    min(layer.maxZoomLevel, lastZoom)
                )
                this@BaseMapActivity.mapView.initTileLayer(this@BaseMapActivity, cacheRootDir, layer, this@BaseMapActivity,
                    GeoPoint.fromMicroDegrees(lastLat), GeoPoint.fromMicroDegrees(lastLon), initialZoom)
            }

            showErrorReport(layerMessageLog.second)
        }

        initContentView(rootLayout)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Exactly one item with id 35 is added. It is either shown always in place of the
        // recording toggle, or added further down as an if-room item.
        var addManagerItem = true
        try {
            val flags: Int = trackingService?.stateFlags ?: 0

            if (useNewLists && BitUtils.hasFlags(flags, 384)) {
                menu.add(Menu.NONE, 35, 0, StringIds.trackManager)
                    .setIcon(DrawableIds.icTrackManager)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addManagerItem = false
            } else {
                menu.add(Menu.NONE, 2, 0, StringIds.toggleRecording)
                    .setIcon(ResourceMapper.getLevelRes(flags))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addManagerItem = true
            }

            createOptionsMenu(menu, flags)
        } catch (re: RemoteException) {
            Logger.error(re)
        }

        menu.add(Menu.NONE, 1, 0, StringIds.layers)
            .setIcon(DrawableIds.icLayers)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (addManagerItem) {
            menu.add(Menu.NONE, 35, 0, StringIds.trackManager)
                .setIcon(DrawableIds.icTrackManager)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        addMenuItem(menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(Menu.NONE, 11, 0, StringIds.mapConfiguration).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 39, 0,
            StringIds.importGeocaches
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 15, 0, StringIds.settings).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 33, 0, StringIds.addCoordinates)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val imMenu: SubMenu? = menu.addSubMenu(Menu.NONE, 17, 0,
            StringIds.importMenu)
        imMenu?.apply {
            add(Menu.NONE, 18, Menu.NONE,
                CommonStrings.fromFile)
            add(Menu.NONE, 19, Menu.NONE,
                StringIds.online
            )
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        menu.add(Menu.NONE, 38, Menu.NONE, StringIds.zoomTo)

        val cacheMgrMenu: SubMenu = menu.addSubMenu(Menu.NONE, 320, 0, StringIds.cacheManager)
        cacheMgrMenu.add(Menu.NONE, 321,
            Menu.NONE, StringIds.cacheManager)
        cacheMgrMenu.add(Menu.NONE, 323,
            Menu.NONE, StringIds.history)
        cacheMgrMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, 37, Menu.NONE,
            StringIds.elevationProfile
        )

        return true
    }

    override fun onDestroy() {
        // This is set first so that callbacks arriving during teardown can see the activity is
        // going away.
        destroyed = true

        layerManager.setCallback(null)
        layerManager2?.destroy()

        // Listeners are removed only if they were registered, and the flag is reset so this runs
        // once.
        if (legendRegistered) {
            mapLegendFragment?.let {
                waypointRepository.removeListener(it)
                cache.removeListener(it)
                routeDatabase.removeListener(it)
                legendRegistered = false
            }
        }
        mapView.destroy()
        unregisterReceivers()
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(this)

        licenseChecker?.dismiss()

        // The downloader is released and the cache cleared only when the activity is really
        // ending, not when it is destroyed for a configuration change.
        if (isFinishing) {
            ServiceLocator.getInstance(this).createDownloader(application).release()
            UnitConverter.clearCacheInBackground(this)
        }

        // The superclass is destroyed last, after all listeners and the map view are released.
        super.onDestroy()
    }

    companion object {
        /**
         * This lives in the companion object, so it is shared across activity instances and
         * survives re-creation.
         */
        private var pendingSavedState: ActivityState? = null

        fun setPendingState(state: ActivityState) {
            pendingSavedState = state
        }
    }
}
