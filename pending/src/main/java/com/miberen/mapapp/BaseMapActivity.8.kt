package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.view.WideSeekbar
import com.miberen.mapapp.wizard.ImportLauncher
import app.dialogs.ChoiceResultListener
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExpandableListDialogFragment
import dialogs.MapPositionDialog
import app.dialogs.NameInputDialog
import app.dialogs.SingleChoiceDialog
import geo.GeoPoint
import geo.GeoPosition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import overlays.BBoxOverlay
import resources.AnimRes
import resources.StringRes
import app.geo.ContentUriHelper
import app.geo.DialogHelper
import app.geo.FileUtils
import utils.GeoMath
import app.geo.LocationProvider
import app.geo.Logger
import utils.errorMessage
import waypoints.LayerRepository

abstract class BaseMapActivity : TrackingServiceActivity(), TileMapViewCallback, LayerToggleHost,
    WaypointListFragment.OnWaypointSelectedListener, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameResultListener,
    EnterMultiTextDialog.EnterMultiTextListener, SingleChoiceDialog.ChoiceListener,
    ExpandableListDialogFragment.Callback, ChoiceResultListener, ExportScheduler,
    TiledMapLayer.TileLoadListener {

    companion object {

        /**
         * Delegates to storePendingState, so callers can set the state without an activity
         * instance.
         */
        fun setPendingState(state: ActivityState) {
            storePendingState(state)
        }
    }

    private var seekbar: WideSeekbar? = null

    lateinit var zoomControls: SMZoomControls

    lateinit var drawer: DrawerLayout

    private var gestureHandler: TileMapInteractions? = null

    private var infoText: TextView? = null

    private var datafieldContainer: OnMapDatafieldContainer? = null

    private val isTablet: Boolean = false

    lateinit var toolbar: Toolbar

    private var contentView: View? = null

    private var fadeButton: FadeButton? = null

    private var autoCenter = true
    private var closeOverlayOpacityButton: ImageButton? = null

    private var exitPending = false

    private var prevLayerId = -1L

    private lateinit var layerManager: LayerRepository

    private var layerManager2: MapOverlayManager? = null

    private var extraOffsetPx = 0f

    private var connectivityReceiver: BroadcastReceiver? = null

    private val networkCallback2 by lazy { NetworkStateCallback() }

    private val connectivityReceiver3 by lazy { ConnectivityReceiver() }

    private var hasLogFile = false

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    private var serviceBound = false

    /**
     * Immutable pair of a map center and a zoom level.
     */
    class CenterZoom(private val center: GeoPosition, private val zoom: Int) {
        fun getCenter(): GeoPosition = center

        fun getZoom(): Int = zoom
    }

    /**
     * onAvailable clears the offline flag and calls reset2 so tiles can be fetched again. Losing
     * the network only sets the flag, without a reset.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            getMapView().isOffline = false
            getMapView().reset2()
        }

        override fun onLost(network: Network) {
            getMapView().isOffline = true
        }

        override fun onUnavailable() {
            getMapView().isOffline = true
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The "noConnectivity" extra defaults to false, so a broadcast without it marks the
            // map as online.
            val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
            getMapView().isOffline = noConnectivity
        }
    }

    /**
     * Back presses are consumed one layer at a time, in this order: tutorial, left drawer, right
     * drawer, right panel, the other embedded fragments and dialogs, then the gesture handler.
     * Moving a check changes which layer closes first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val fm = supportFragmentManager
                val tutorialFragment = fm.findFragmentByTag("frg_tut")
                if (tutorialFragment != null) {
                    fm.beginTransaction()
                        .setCustomAnimations(AnimRes.tutorialEnter, AnimRes.tutorialExit)
                        .remove(tutorialFragment).commit()
                    return true
                }
                if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
                    getDrawerLayout().closeDrawer(Gravity.LEFT)
                    return true
                }
                if (getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                    getDrawerLayout().closeDrawer(Gravity.RIGHT)
                    return true
                }
                val rightFragment = fm.findFragmentByTag("emb.frag.right")
                if (rightFragment != null) {
                    fm.beginTransaction()
                        .setCustomAnimations(AnimRes.rightPanelEnter, AnimRes.rightPanelExit)
                        .remove(rightFragment).commit()
                    return true
                }
                // A true result means the press is consumed, so each back press closes at most one
                // group of these fragments.
                if (removeFragmentsByTag("emb.frag.left", "emb.frag", "emb.frag.right", "dialog", "layerToggle")) {
                    return true
                }
                if (gestureHandler?.onBackPressed() == true) {
                    return true
                }
                // When checkPermissions() is false, this returns false, so the event counts as not
                // handled here.
                if (checkPermissions()) {
                    // the first back press only warns, the second one leaves
                    if (!exitPending) {
                        Toast.makeText(this, StringIds.exitHint, Toast.LENGTH_SHORT).show()
                        exitPending = true
                    } else {
                        stopTrackingService2()
                    }
                    return true
                }
                false
            }
            KeyEvent.KEYCODE_L -> {
                getDrawerLayout().openDrawer(Gravity.RIGHT)
                true
            }
            // The search key always counts as handled. It starts the main action mode only when a
            // handler exists and no main action mode is already running.
            KeyEvent.KEYCODE_SEARCH -> {
                val handler = gestureHandler
                if (handler != null && !handler.hasMainActionMode()) {
                    gestureHandler?.startMainActionMode()
                }
                true
            }
            else -> {
                // Other keys go to handleKeyDown first and reach super.onKeyDown only when it
                // declines them.
                if (handleKeyDown(keyCode, event)) {
                    return true
                }
                super.onKeyDown(keyCode, event)
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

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
                val pos = getMapView().fillMapCenter()
                // Kotlin Double-to-String concatenation ignores the locale, so the coordinates
                // always use a dot. For example, 48.1 and 11.5 give "geo:48.1,11.5".
                val uri = Uri.parse("geo:" + pos.latitude + "," + pos.longitude)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            }

            11 -> {
                // Route creation is only offered to licensed installs. Others see the default
                // message and the item still counts as handled.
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

            16 -> {
                try {
                    // The bitmap matches the view size at 4 bytes per pixel, so 1080x1920 needs
                    // about 8.3 MB. A zero width or height makes createBitmap throw, and the catch
                    // below logs it.
                    val bmp = Bitmap.createBitmap(getMapView().width, getMapView().height, Bitmap.Config.ARGB_8888)
                    getMapView().drawTo(bmp)
                    // The fixed name means each render overwrites the previous file in cacheDir.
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

            310 -> {
                val logFile = Logger.logFile()
                if (logFile != null && logFile.exists()) {
                    try {
                        val cal = Calendar.getInstance()
                        // Calendar.MONTH is zero-based, hence the +1. Month and day are not
                        // zero-padded, so the 7th of March yields "-3-7".
                        val shareFileName = "atlsend-" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(
                            Calendar.DAY_OF_MONTH
                        ) + ".log"

                        val shareLogFile = ContentUriHelper.createShareFile(this, shareFileName)
                        FileUtils.copyFile(logFile, shareLogFile)
                        ContentUriHelper.shareFile(
                            this, shareLogFile, "", logFile.name, "", "text/plain"
                        )
                        // The log is cleared only after the copy and the share call succeed. On an
                        // IOException it is kept for another attempt.
                        Logger.clearLog()
                    } catch (e: IOException) {
                        Logger.logError(e)
                        Toast.makeText(this, e.errorMessage(), Toast.LENGTH_LONG).show()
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

            18 -> {
                // Resets the map layer only when checkOfflineAvailable() returns true.
                if (checkOfflineAvailable()) {
                    resetMapLayer()
                }
                true
            }

            19 -> {
                startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
                true
            }

            20 -> {
                val tl = getMapView().tiledMapLayer
                // Only bounded layers can be seeded, because the dialog needs the layer's bbox and
                // zoom range.
                if (tl is BoundedTileLayer) {
                    val frag = TileSeedDialog()
                    val args = Bundle()
                    args.putString("msg", getString(StringIds.tileSeedQuestion) + "?")
                    args.putParcelable("bbox", tl.bbox)
                    args.putInt("minz", tl.minZoom)
                    args.putInt("maxz", tl.maxZoom)
                    frag.arguments = args
                    DialogHelper.show(this, frag)
                }
                true
            }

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
                DebugTools.runDebugTaskWith(this, getMapState())
                true
            }

            324 -> {
                // Switching the coordinate system needs reset2 afterwards, or the grid is not
                // redrawn with the new system.
                val f2 = layerManager2?.getOverlay(12) as CoordinateSystemOverlay?
                f2?.setSystem(CoordinateSystemOverlay.CoordinateSystem.LATLON)
                getMapView().reset2()
                true
            }

            325 -> {
                val f2 = layerManager2?.getOverlay(12) as CoordinateSystemOverlay?
                f2?.setSystem(CoordinateSystemOverlay.CoordinateSystem.UTM)
                getMapView().reset2()
                true
            }

            326 -> {
                val bbox = getMapView().fillVisibleBoundingBox()
                Logger.logInfo("bbox: $bbox")
                true
            }

            160914 -> {
                // with exactly one point selected on the route overlay, navigate to it when it is at most 1 km away
                if (layerManager2?.hasOverlay(10) == true) {
                    val location = LocationProvider.lastKnownLocation(this)
                    if (location != null) {
                        // This non-null cast relies on the hasOverlay(10) check above.
                        val routeOverlay = layerManager2?.getOverlay(10) as P2PRouteOverlay
                        if (routeOverlay.getMode() == 1) {
                            val pointIds = routeOverlay.getPointIds()
                            if (pointIds.size == 1) {
                                val pointId = pointIds.first()
                                val point = getRouteDatabase().getPoint(pointId)
                                if (point != null && GeoMath.distance(GeoPoint.fromLocation(location), point) <= 1000.0) {
                                    getTrackingService()?.startNavigation(pointId)
                                    return true
                                }
                            }
                        }
                    }
                }
                // Every condition that fails ends here and leaves the item to the superclass,
                // instead of consuming it.
                super.onOptionsItemSelected(item)
            }

            26 -> {
                layerManager2?.getOverlay(102)
                getMapView().reset2()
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

            31 -> {
                val tl = getMapView().tiledMapLayer
                if (tl is BoundedTileLayer) {
                    // Centers on the layer and overlays its bounding box, so the layer's coverage
                    // becomes visible.
                    centerOnLocation(tl)
                    getMapView().addViewOverlay(BBoxOverlay(this, tl.bbox))
                    getMapView().reset2()
                }
                true
            }

            32 -> {
                try {
                    // getExternalFilesDir returns null when shared storage is unavailable. The
                    // item is then consumed without any message.
                    val tilesDir = getExternalFilesDir(null) ?: return true
                    Toast.makeText(this, layerManager.cacheFileFor(tilesDir).absolutePath, Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Logger.logError(e)
                }
                true
            }

            33 -> {
                // Toggles the right drawer: opens it when closed, closes it when open.
                if (!getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                    getDrawerLayout().openDrawer(Gravity.RIGHT)
                } else {
                    getDrawerLayout().closeDrawer(Gravity.RIGHT)
                }
                true
            }

            34 -> true

            35 -> {
                // The same item stops an active tracking route. Otherwise it starts add-waypoint
                // mode.
                if (isTrackingRouteActive()) {
                    stopTrackingRoute()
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
                    // The tracking service may live in another process, so RemoteException is
                    // caught and only logged.
                    getTrackingService()?.sendTestValues(14.42, 11780.0, 23.0, 23.0)
                } catch (e: RemoteException) {
                    Logger.logError(e)
                }
                true
            }

            43 -> {
                val dialog = MapPositionDialog()
                val args = Bundle()
                args.putInt("zoom", getMapView().zoomLevel)
                args.putParcelable("cp", getMapView().fillMapCenter())
                val tl = getMapView().tiledMapLayer
                // -1 stands for "no tiled layer" when the map has none.
                args.putLong("tc_id", tl?.id ?: -1L)
                dialog.arguments = args
                DialogHelper.show(this, dialog)
                true
            }

            44 -> {
                val fm = this.supportFragmentManager
                // Toggles the fragment: it is removed when one is already attached under this tag,
                // otherwise added to the root view.
                val fragment = fm.findFragmentByTag("frag_44")
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                } else {
                    fm.beginTransaction().add(getRootView().id, SecondaryFragment(), "frag_44").commit()
                }
                true
            }

            45 -> {
                getMapView().setMapMode(3)
                getMapView().reset2()
                true
            }

            46 -> {
                // The cache-file lookup runs on the IO dispatcher, and the share intent is started
                // back on Main.
                CoroutineScope(Dispatchers.Main).launch {
                    val file = withContext(Dispatchers.IO) {
                        layerManager.cacheFileFor(cacheDir)
                    }
                    val name = file.name
                    // A blank file name falls back to the localized "unnamed" string, so the share
                    // subject is never empty.
                    val subject = if (!name.isBlank()) {
                        name.trim()
                    } else {
                        getString(StringRes.unnamedFile)
                    }
                    ContentUriHelper.shareFileAs(this@BaseMapActivity, file, null, subject)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

}
