/*
 * Provides an abstract activity base that drives a bound tracking service through its options
 * menu, dialog callbacks and permission results. Menu building reads a settings bit mask to choose
 * which items appear, and onOptionsItemSelected maps each chosen item id back to a binder call or
 * a TrackActions helper. Confirmation dialogs report back to onResult by request code, and
 * permission grants resume the action tied to that request code. Every service call goes through
 * the nullable trackingService, so while nothing is bound an action either does nothing or passes
 * null on to TrackActions.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.wizard.ImportLauncher
import app.dialogs.AlertDialogFragment
import app.dialogs.RouteListFragment
import app.dialogs.WaypointPickerFragment
import app.dialogs.SystemCheckDialog
import app.geo.BitUtils
import app.geo.DialogHelper
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.PermissionHelper
import geo.PermissionResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint
import waypoints.TrackDatabase

/**
 * Base class for activities that need to controll the TrackingService.
 * Provides access to tracking service methods as convenient API's.
 *
 */
abstract class TrackingServiceActivity : AppCompatActivity(), AlertDialogFragment.Callback {

    /**
     * Stops the current track record and saves the track with the given parameters.
     */
    fun startNamedTrack(
        name: String,
        activity: String,
        desc: String,
        atId: Long
    ) {
        // Nothing happens when no service is bound. If stopTrackRecord throws, the exception is
        // logged and saveTrack is skipped, so a track is only saved after its recording has
        // stopped without error.
        trackingService?.let {
            try {
                it.stopTrackRecord()
                startTrackWithParams(name, activity, desc, atId)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Saves the track with the given parameters.
     */
    private fun startTrackWithParams(
        name: String, activity: String, desc: String,
        atId: Long
    ) {
        TrackActions.saveTrack(this, name, activity, desc, atId)
    }

    private fun resumeRecording() {
        // Binder failures here and in the two helpers below are logged and swallowed, so a menu
        // action never crashes the activity.
        try {
            trackingService?.resumeTrackRecord()
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    private fun pauseRecording() {
        try {
            trackingService?.stopNavRoute()
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    private fun startRecording() {
        try {
            trackingService?.stopGoto()
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    /**
     * Stop the recording of the current track and show the confirmation dialog.
     */
    fun stopRecording() {
        // The dialog is shown even if no service is bound or the stop call failed.
        try {
            trackingService?.stopTrackRecord()
        } catch (e: RemoteException) {
            Logger.logException(e)
        }

        val dlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("title", getString(R.string.confirmStop))
        args.putString("msg", getString(R.string.confirmStopMessage))
        args.putString("bt.pos.txt", getString(R.string.confirmStop))
        // onResult matches this action code and runs runStartupCheck.
        args.putInt("action", 35884)
        dlg.arguments = args

        DialogHelper.showDialog(this, dlg)
    }

    open fun updateInterval(interval: Long) {
        // Open so subclasses can change it; it does nothing while unbound.
        trackingService?.let {
            TrackActions.resumeTrackingById(this, it, interval)
        }
    }

    private fun runStartupCheck() {
        // The delete runs on the IO dispatcher and the toast waits for it on the main thread. The
        // cache getter is first read inside the IO block, so the lazy database may be created
        // there.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) { cache.delete(64558L) }
            Toast.makeText(this@TrackingServiceActivity, R.string.actionDone, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If set, this is the reference to the TrackingServic. null, if not bound.
     */
    var trackingService: TrackingService.TrackingBinder? = null

    /**
     * The reference to the submenu for the tracks.
     */
    protected var trackSubMenu: SubMenu? = null
        /**
         * Only createOptionsMenu assigns it, and only when that method returns true, so it stays
         * null until such a menu build.
         */
        private set

    /**
     * The application's cache.
     */
    private val cacheLazy: TrackDatabase by lazy { TrackDatabase.getInstance(applicationContext) }
    /**
     * The database instance is fetched on first access and then reused for the life of the
     * activity.
     */
    protected val cache: TrackDatabase
        get() = cacheLazy

    /**
     * These empty callbacks ignore those dialog events; only onResult reacts to a dialog.
     */
    override fun onResultWithData(requestCode: Int, data: Intent?) {
    }

    override fun onResult(requestCode: Int, answer: Intent?) {
        // Request codes not listed here are ignored.
        when (requestCode) {
            // All four request codes start a track record (GPS off asks first); with no bound
            // service nothing happens.
            23169,
            23170,
            236575,
            SystemCheckDialog.RC_SUPPRESS -> TrackActions.startRecording(this, trackingService)

            35884 -> runStartupCheck()
        }
    }

    override fun onDismissed(requestCode: Int) {
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled id returns true, so the click is consumed even when a branch does nothing
        // because the service is unbound or GPS is off.
        when (item.itemId) {
            MENU_ID_TOGGLE_RECORDING -> {
                toggleRecording()
                return true
            }

            MENU_ID_PAUSE_TRACK -> {
                trackingService?.pauseTracking()
                return true
            }

            MENU_ID_STOP_TRACKING -> {
                stopTrackingService()
                return true
            }

            MENU_ID_RESUME_TRACK -> {
                trackingService?.resumeTrackRecord()
                return true
            }

            MENU_ID_START_RECORDING -> {
                startRecording()
                return true
            }

            MENU_ID_ROUTE_LIST -> {
                // The dialog is shown only when ensureGpsEnabled returns true. The last known
                // location is passed as "orderLoc" only when it is not null, so the dialog must
                // cope with missing arguments. The picker branch below works the same way.
                if (TrackActions.ensureGpsEnabled(this)) {
                    val loc = LocationProvider.getLastKnownLocation(this)
                    val routeDialog = RouteListFragment()
                    if (null != loc) {
                        val args = Bundle()
                        args.putParcelable("orderLoc", loc)
                        routeDialog.arguments = args
                    }
                    DialogHelper.showDialog(this, routeDialog)
                }
                return true
            }

            MENU_ID_PAUSE_RECORDING -> {
                pauseRecording()
                return true
            }

            MENU_ID_WAYPOINT_PICKER -> {
                if (TrackActions.ensureGpsEnabled(this)) {
                    val loc = LocationProvider.getLastKnownLocation(this)
                    val wayPointDialog =
                        WaypointPickerFragment()
                    if (null != loc) {
                        val args = Bundle()
                        args.putParcelable("orderLoc", loc)
                        wayPointDialog.arguments = args
                    }
                    DialogHelper.showDialog(this, wayPointDialog)
                }
                return true
            }

            MENU_ID_RESUME_RECORDING -> {
                resumeRecording()
                return true
            }

            MENU_ID_RESET -> {
                TrackActions.resetTrackState(trackingService)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // ImportLauncher gets the first chance, and a true return means it has consumed the
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (ImportLauncher.handlePermissionResult(this, requestCode)) return

        // An empty result array means the request was interrupted, and the index-0 reads below
        // would fail without this check.
        if (grantResults.isEmpty()) return

        val isPermissionsGranted: Boolean
        when (requestCode) {
            18 -> {
                // the coarse permission is asked while GPS is off (TrackingHelper.requestLocationPermission)
                isPermissionsGranted = PermissionHelper.isGranted(permissions[0], permissions, grantResults)
                if (isPermissionsGranted) {
                    TrackActions.showGpsStatusDialog(this, trackingService)
                }
            }

            // pendingWaypoint is read only after the grant, and a null value makes the grant do
            // nothing.
            19 -> {
                isPermissionsGranted =
                    PermissionHelper.isGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)
                if (isPermissionsGranted) {
                    TrackActions.pendingWaypoint?.let {
                        trackingService?.startGotoTarget(it.latitude, it.longitude, it.name, it.id)
                    }
                }
            }

            20 -> {
                isPermissionsGranted =
                    PermissionHelper.isGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)
                if (isPermissionsGranted) {
                    TrackActions.startRecording(this, trackingService)
                }
            }

            21 -> {
                isPermissionsGranted =
                    PermissionHelper.isGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)
                if (isPermissionsGranted) {
                    // A trackId of -1 means there is no route to start.
                    val atId = TrackActions.trackId
                    if (atId != -1L) {
                        trackingService?.startTrackRoute(atId)
                    }
                }
            }

            else -> {
                // Only the first entry of grantResults decides this branch, and request code 2400
                // is never forwarded.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode != 2400) {
                    PermissionResults.handle(this, requestCode, permissions, grantResults)
                }
            }
        }
    }

    protected fun createOptionsMenu(menu: Menu, settingsState: Int): Boolean {
        // When the check fails no items are added and false is returned, which tells the framework
        // not to show the menu.
        val hasGps = AppHelper.hasGps(this)

        if (ProviderDefaults.getDefaultProvider() != MapProvider.AMAZON || hasGps) {
            addMainMenuItems(menu, settingsState)

            trackSubMenu = buildTrackSubMenu(menu, settingsState)
            return true
        }

        return false
    }

    /**
     * Create the submenu for the tracks.
     *
     * @param trackSettingsFlags The settings state-flags.
     * @return The menu object.
     */
    private fun buildTrackSubMenu(menu: Menu, trackSettingsFlags: Int): SubMenu {
        // Each of the three flags picks one row. A set recording flag gives a checked item, a
        // clear one gives an unchecked alternative that is disabled while paused, and the paused
        // flag works the same way for the second row.
        val isRecording = BitUtils.hasFlag(trackSettingsFlags, 528)
        val isPaused = BitUtils.hasFlag(trackSettingsFlags, 1056)
        val isLocating = BitUtils.hasFlag(trackSettingsFlags, 2112)
        val trackMenu = menu.addSubMenu(R.string.tracking)

        menu.setGroupCheckable(MENU_GRP_TRACK, true, false)

        // checkedCount counts the flags among these three that are set. Recording and paused both
        // set gives 1 and then 2, so the reset item is added; a lone locating flag gives 1, so it
        // is not.
        var checkedCount = if (isRecording) {
            trackMenu.add(MENU_GRP_TRACK, MENU_ID_START_RECORDING, 0, R.string.stopGoto)
                .apply {
                    setIcon(ResourceMapper.getStatusRes(trackSettingsFlags))
                    isCheckable = true
                    isChecked = true
                }
            1
        } else {
            trackMenu.add(MENU_GRP_TRACK, MENU_ID_ROUTE_LIST, 0, R.string.followRoute)
                .apply {
                    setIcon(ResourceMapper.getStatusRes(trackSettingsFlags))
                    isCheckable = true
                    isChecked = false
                    // The second row's alternative is likewise disabled while recording, so each
                    // unchecked alternative is greyed out whenever the other row's flag is set.
                    isEnabled = !isPaused
                }
            0
        }

        if (isPaused) {
            trackMenu.add(MENU_GRP_TRACK, MENU_ID_PAUSE_RECORDING, 0, R.string.stop_navigation)
                .apply {
                    setIcon(ResourceMapper.getSourceRes(trackSettingsFlags))
                    isCheckable = true
                    isChecked = true
                }
            checkedCount++
        } else {
            trackMenu.add(MENU_GRP_TRACK, MENU_ID_WAYPOINT_PICKER, 0, R.string.gotoTarget)
                .apply {
                    setIcon(ResourceMapper.getSourceRes(trackSettingsFlags))
                    isCheckable = true
                    isChecked = false
                    isEnabled = !isRecording
                }
        }

        if (isLocating) {
            val mi = trackMenu.add(MENU_GRP_TRACK, MENU_ID_RESUME_RECORDING, 0, R.string.resumeRecording)
            mi.setIcon(ResourceMapper.getTypeRes(trackSettingsFlags))
            mi.isCheckable = true
            mi.isChecked = true
            checkedCount++
        }

        // The combined reset item appears only when two or more of the three states are active at
        // once.
        if (checkedCount > 1) {
            trackMenu.add(MENU_GRP_TRACK, MENU_ID_RESET, 0, R.string.stopGotoAndRoute)
                .setIcon(R.drawable.icStop)
        }

        // The submenu's own toolbar icon follows the flags and is always shown as an action.
        trackMenu.item.setIcon(ResourceMapper.getUnitRes(trackSettingsFlags))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return trackMenu
    }

    /**
     * Add the main track items to the root menu.
     */
    private fun addMainMenuItems(menu: Menu, menuSettings: Int) {
        // When this mask is clear, one toggle item stands for recording. Otherwise a submenu holds
        // a resume item when flag 256 is set, or a pause item when it is not, plus a stop item.
        if (!BitUtils.hasFlag(menuSettings, 384)) {
            menu.add(0, MENU_ID_TOGGLE_RECORDING, 0, R.string.trackRecording).apply {
                setIcon(ResourceMapper.getModeRes(applicationContext, menuSettings))
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        } else {
            menu.addSubMenu(0, MENU_ID_RECORDING, 0, R.string.trackRecording).apply {
                if (BitUtils.hasFlag(menuSettings, 256)) {
                    add(0, MENU_ID_RESUME_TRACK, 0, R.string.resume)
                        .setIcon(R.drawable.icResume)
                } else {
                    add(0, MENU_ID_PAUSE_TRACK, 0, R.string.pause)
                        .setIcon(R.drawable.icPause)
                }
                add(0, MENU_ID_STOP_TRACKING, 0, R.string.stopRecording).setIcon(R.drawable.icStop)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                item.setIcon(ResourceMapper.getModeRes(applicationContext, menuSettings))
            }
        }
    }

    /**
     * Resumes the track record if the state flags contain 256, otherwise runs the track button action.
     */
    protected fun toggleRecording() {
        // While unbound the flags default to 0, so the flag test fails and onTrackButtonClicked
        // receives a null service.
        val stateFlags = trackingService?.stateFlags ?: 0
        if (BitUtils.hasFlag(stateFlags, 256)) {
            trackingService?.resumeTrackRecord()
        } else stopTrackingService()
    }

    private fun stopTrackingService() {
        try {
            TrackActions.onTrackButtonClicked(this, trackingService)
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    /**
     * @param wayPoint The waypoint.
     */
    fun addWayPoint(wayPoint: Waypoint) {
        trackingService?.let {
            TrackActions.startTrackingAt(this, it, wayPoint)
        }
    }

    /**
     * MENU_ID_RECORDING only labels the submenu holder and has no branch in onOptionsItemSelected,
     * so selecting it falls through to super.
     */
    companion object {
        private const val MENU_GRP_TRACK = 12

        private const val MENU_ID_TOGGLE_RECORDING = 160901
        private const val MENU_ID_RECORDING = 160902
        private const val MENU_ID_PAUSE_TRACK = 160904
        private const val MENU_ID_STOP_TRACKING = 160905
        private const val MENU_ID_RESUME_TRACK = 160906
        private const val MENU_ID_START_RECORDING = 160910
        private const val MENU_ID_ROUTE_LIST = 160911
        private const val MENU_ID_PAUSE_RECORDING = 160912
        private const val MENU_ID_WAYPOINT_PICKER = 160914
        private const val MENU_ID_RESUME_RECORDING = 160915
        private const val MENU_ID_RESET = 160916
    }
}
