/*
 * Connects the tracking screens to a bound TrackingService.TrackingBinder. Before the binder is
 * asked to start recording, a goto target or a route, the code checks for fine location permission
 * and for GPS being on. Binder calls that throw RemoteException are reported to Logger and do not
 * propagate. onTrackButtonClicked reads the binder's state flags and either stops tracking or
 * enters a start flow that moves through unsaved-track, permission, battery, reset and
 * background-location steps, one step per click. The private flags dialogShown and
 * resetDialogShown carry that flow's progress between clicks. saveTrack runs the insert and the
 * optional export on Dispatchers.IO, then acts on the main thread according to shared preferences.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialogs.BatteryUsageDialogFragment
import app.dialogs.ConfirmDialogFragment2
import app.dialogs.LocationPermissionDialog
import app.dialogs.LocationSettingsDialogFragment
import app.dialogs.SystemCheckDialog
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.FileUtils
import app.geo.PermissionHelper
import app.geo.ResetPolicy
import app.geo.ScreenHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import app.geo.BitUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Track2
import model.Waypoint
import waypoints.TrackDatabase

object TrackingHelper {

    /**
     * Holds the last track id passed to resumeTrackingById, or -1 if that has not been called. It
     * is set before the checks, so it keeps the value even when that call returns early for a
     * permission or GPS prompt.
     */
    var trackId = -1L
        private set

    /**
     * Set by startTrackingAt before any check, so it still holds the waypoint when that call stops
     * for a prompt or a finishing activity. Nothing in this object clears it.
     */
    var pendingWaypoint: Waypoint? = null
        private set

    /**
     * Requests the fine location permission (or the coarse one if GPS is not enabled) if it is not granted yet.
     *
     * For [MapProvider.AMAZON] any permission request is skipped if GPS is not available on the device.
     */
    private fun requestLocationPermission(act: FragmentActivity, reqCode: Int): Boolean {
        // Returning true here lets showGpsStatusDialog go straight to the binder with no
        // permission request.
        if ((ProviderDefaults.defaultProvider == MapProvider.AMAZON) && !AppHelper.hasGps(act)) {
            return true
        }
        // Below API 23 there is no runtime request, so the method falls through to true.
        if (Build.VERSION.SDK_INT >= 23) {
            // The permission checked follows the GPS provider's state at this moment: fine when
            // GPS is on, coarse when it is off or missing.
            val permStr = if (isFineLocationAllowed(act.applicationContext))
                Manifest.permission.ACCESS_FINE_LOCATION
            else Manifest.permission.ACCESS_COARSE_LOCATION
            if (ContextCompat.checkSelfPermission(act, permStr) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(act, permStr, reqCode)
                // A false result means a request was issued and the caller must stop now.
                return false
            }
        }
        return true
    }

    /**
     * Check if we need to ask at all for location - and if then if the user should be
     * informed before.
     */
    private fun requestFineLocationPermission(act: FragmentActivity, reqCode: Int): Boolean {
        // Returns true only when fine location is already granted or the API is below 23.
        // Otherwise it starts a request or an explanation and returns false, so the caller aborts
        // and the action has to be triggered again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= 29) {
                    // From API 29, when the system asks for a rationale, LocationPermissionDialog
                    // is shown with reqCode in its arguments instead of requesting directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        LocationPermissionDialog().apply {
                            arguments = Bundle().apply {
                                putInt("reqCode", reqCode)
                            }
                        }.also { f -> DialogHelper.show(act, f) }
                    } else {
                        ActivityCompat.requestPermissions(
                                act,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                reqCode
                        )
                    }
                } else {
                    // Before API 29 the request goes through PermissionHelper with no rationale
                    // step.
                    PermissionHelper.requestPermission(act, Manifest.permission.ACCESS_FINE_LOCATION, reqCode)
                }

                return false
            }
        }
        return true
    }

    private fun isFineLocationAllowed(context: Context): Boolean {
        // Without GPS hardware the provider is not queried and the result is false, which makes
        // requestLocationPermission fall back to coarse location.
        if (AppHelper.hasGps(context)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        return false
    }

    private fun showGpsDialog(act: FragmentActivity) {
        // Any dialog already tagged dlg.gps is removed in the same transaction that shows the new
        // one, so repeated calls do not stack these dialogs.
        act.supportFragmentManager.apply {
            val ft = beginTransaction()
            findFragmentByTag("dlg.gps")?.also {
                ft.remove(it)
            }

            LocationSettingsDialogFragment().apply {
                show(ft, "dlg.gps")
            }
        }
    }

    /**
     * Each call performs only the first step that applies and then returns, so the user taps again
     * to reach the next step. Example on API 30 with fine permission granted, no reset needed and
     * no background permission: the first tap shows SystemCheckDialog and sets dialogShown, and
     * the second tap reaches startRecording and clears both flags.
     */
    private fun startTrackingFlow(act: FragmentActivity, service: TrackingService.TrackingBinder?) {
        if (TrackDatabase.factory.get(act).hasUnsavedTrack()) {
            val intentStartTrackDataActivity = Intent(act, UnsavedTrackDataActivity::class.java)
            val optsFadeInOut = ActivityOptionsCompat.makeCustomAnimation(act, android.R.anim.fade_in, android.R.anim.fade_out)
            act.startActivity(intentStartTrackDataActivity, optsFadeInOut.toBundle())
        } else if (!hasFineLocationPermission(act)) {
            requestFineLocationPermission(act, 20)
        } else if (Build.VERSION.SDK_INT < 29 && BatteryUsageDialogFragment.hasPowerUsageActivity(act)) {
            DialogHelper.show(act, BatteryUsageDialogFragment())
        } else if (ResetPolicy.isResetNeeded(act) && !resetDialogShown) {
            DialogHelper.show(act, ConfirmDialogFragment2())
            resetDialogShown = true
        } else if (hasBackgroundLocationPermission(act) || dialogShown) {
            resetDialogShown = false
            dialogShown = false
            startRecording(act, service)
        } else {
            DialogHelper.show(act, f = SystemCheckDialog())
            dialogShown = true
        }
    }

    private fun stopTracking(act: FragmentActivity, service: TrackingService.TrackingBinder) {
        try {
            // While an unsaved track exists, TrackHelpDialog is shown instead and the binder is
            // not asked to stop.
            if (TrackDatabase.factory.get(act).hasUnsavedTrack()) {
                DialogHelper.show(act, TrackHelpDialog())
            } else {
                service.stopTrackRecord()
                Toast.makeText(act, R.string.msg_track_recording_stopped, Toast.LENGTH_SHORT).show()
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * @return `true` if fine location permission is granted - otherwise `false`.
     */
    fun hasFineLocationPermission(activity: FragmentActivity): Boolean {
        // Below API 23 (M) this is always true, since runtime permission checks do not apply
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun restoreTrack(frgAct: FragmentActivity, service: TrackingService.TrackingBinder, srcTrackId: Long) {
        // loadTrack runs on Dispatchers.IO, and the toast and startRecording run only after it
        // returns, back on Main. startRecording can still stop for a permission or GPS prompt
        // after the track has been loaded.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                val dbTool = TrackDatabase.factory.get(frgAct)
                dbTool.loadTrack(srcTrackId)
            }
            Toast.makeText(frgAct, R.string.msg_track_loaded, Toast.LENGTH_SHORT).show()
            startRecording(frgAct, service)
        }
    }

    fun buildWarningMessage(ctx: Context, recFlags: Int): String {
        // The outer test uses the same five masks as the inner tests, so the header string is used
        // only alongside at least one bullet. Example: if only the 512 mask matches, the result is
        // the header, then "\n• ", then the storage hint. If no mask matches, the default message
        // is returned.
        if (BitUtils.hasFlag(recFlags, 128)
                || BitUtils.hasFlag(recFlags, 512)
                || BitUtils.hasFlag(recFlags, 1024)
                || BitUtils.hasFlag(recFlags, 4096)
                || BitUtils.hasFlag(recFlags, 54)) {

            val msg = StringBuilder(ctx.getString(R.string.could_not_start_all_tracking_sensors))
            if (BitUtils.hasFlag(recFlags, 128))
                // Only this first bullet starts with a blank line, which separates the list from
                // the header.
                msg.append("\n\n• ").append(ctx.getString(R.string.tracking_hint_warning))

            if (BitUtils.hasFlag(recFlags, 512))
                msg.append("\n• ").append(ctx.getString(R.string.tracking_hint_storage))

            if (BitUtils.hasFlag(recFlags, 1024))
                msg.append("\n• ").append(ctx.getString(R.string.backgroundPermissionNote))

            if (BitUtils.hasFlag(recFlags, 4096))
                msg.append("\n• ").append(ctx.getString(R.string.batteryOptimization))

            if (BitUtils.hasFlag(recFlags, 54))
                msg.append("\n• ").append(ctx.getString(R.string.reduced_tracking_probably_due_to_battery_settings))


            return msg.toString()
        }
        return ctx.getString(R.string.tracking_default_message)
    }

    /**
     * Starts the track recording when the fine location permission is granted and GPS is enabled.
     */
    fun startRecording(ctx: FragmentActivity, service: TrackingService.TrackingBinder?) {
        // With a null binder nothing happens.
        if (service == null) return

        // The permission check comes first and the GPS check second. A failed check has already
        // shown its prompt, and nothing here retries the start afterwards.
        if (!requestFineLocationPermission(ctx, 20)) return

        if (!ensureGpsEnabled(ctx)) {
            return
        }

        try {
            service.startTrackRecord()
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Below API 29 (Q) there is no separate background permission, so this returns true.
     */
    fun hasBackgroundLocationPermission(ctx: Context): Boolean
            = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isGpsEnabled(ctx: Context): Boolean {
        // Unlike isFineLocationAllowed, this does not check for GPS hardware first.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {
        // When this returns false, the GPS settings dialog has already been shown.
        if (!isGpsEnabled(ctx)) {
            showGpsDialog(ctx)
            return false
        }
        return true
    }

    fun isIdleState(service: TrackingService.TrackingBinder?): Boolean {
        // A null binder or a RemoteException gives false, the same result as a matching state, so
        // callers cannot tell these cases apart.
        return if (service == null) false else {
            try {
                !BitUtils.hasFlag(service.stateFlags, 1056)
            } catch (e: RemoteException) {
                Logger.report(e)
                false
            }
        }
    }

    fun isNotRecordingState(service: TrackingService.TrackingBinder?): Boolean {
        // Handles null and exceptions the same way as isIdleState, but tests mask 528.
        return if (service == null) false else {
            try {
                !BitUtils.hasFlag(service.stateFlags, 528)
            } catch (e: RemoteException) {
                Logger.report(e)
                false
            }
        }
    }

    fun startTrackingAt(act: FragmentActivity?, service: TrackingService.TrackingBinder, wp: Waypoint): Boolean {
        // The waypoint is stored even if act is null or finishing. In that case nothing is started
        // and false is returned.
        pendingWaypoint = wp

        if (act != null && !act.isFinishing) {
            if (!requestFineLocationPermission(act, 19)) return false
            if (!ensureGpsEnabled(act)) return false

            try {
                val wpLoc = wp.location
                // The result is whatever the binder reports for startGotoTarget, and false if it
                // throws.
                return service.startGotoTarget(wpLoc.latitude, wpLoc.longitude, wp.name, wp.id)
            } catch (e: RemoteException) {
                Logger.report(e)
            }
        }

        return false
    }

    fun resumeTrackingById(ctx: FragmentActivity, service: TrackingService.TrackingBinder, trackId: Long): Boolean {
        // this.trackId refers to the property, which the parameter of the same name shadows. It is
        // stored before the checks.
        this.trackId = trackId

        if (!requestFineLocationPermission(ctx, 21)) return false
        if (!ensureGpsEnabled(ctx)) return false
        try {
            return service.startTrackRoute(trackId)
        } catch (e: RemoteException) {
            Logger.report(e)
        }
        return false
    }

    fun resetTrackState(service: TrackingService.TrackingBinder?) {
        if (service != null) {
            try {
                // The flags are read once and both tests use that snapshot, so both stopGoto and
                // stopRouting can run in one call. If stopGoto throws, stopRouting is skipped.
                val recState = service.stateFlags
                if (BitUtils.hasFlag(recState, 528)) {
                    service.stopGoto()
                }
                if (BitUtils.hasFlag(recState, 1056)) {
                    service.stopRouting()
                }
            } catch (e: RemoteException) {
                Logger.report(e)
            }
        }
    }

    fun saveTrack(activity: FragmentActivity, trackName: String, trackActivity: String, trackDesc: String, trackId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            // Orientation is set to adaptive for the duration of the IO insert and restored
            // afterwards.
            ScreenHelper.applyOrientation(activity, adaptive = true)
            val id = withContext(Dispatchers.IO) {
                val tmp = Track2(trackName, trackActivity, trackDesc)
                // A trackId of -1 leaves Track2's id as constructed. Any other value is passed
                // into the insert as the id.
                if (trackId != -1L) {
                    tmp.id = trackId
                }
                TrackDatabase.factory.get(activity).insertTrack(tmp)
            }
            ScreenHelper.applyOrientation(activity, adaptive = false)

            // An insertTrack result of -1 ends the flow with no export, navigation or toast.
            if (id == -1L) {
                return@launch
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            if (prefs.getBoolean("pkey_wf_track_save_export", false)) {
                val appCtxt = activity.applicationContext
                // Any value other than kmz or kml, including a missing one, exports GPX.
                val format = when (prefs.getString("pkey_wf_track_save_export_format", "gpx")) {
                    "kmz" -> ExportFormat.KMZ
                    "kml" -> ExportFormat.KML
                    else -> ExportFormat.GPX
                }
                withContext(Dispatchers.IO) {
                    val tracksDB = TrackDatabase.factory.get(appCtxt)

                    // The export is written to the cache directory and then passed to
                    // FileUtils.saveToStorage, with a subfolder path built from two string
                    // resources.
                    val file = tracksDB.exportTrack(appCtxt, format, appCtxt.cacheDir, null, longArrayOf(id))
                    FileUtils.saveToStorage(
                            appCtxt,
                            file,
                            "${appCtxt.getString(R.string.appFolderName)}/${appCtxt.getString(R.string.export_single_track_subfolder)}"
                    )
                }
            }

            // A missing preference defaults to showing the track on the map, and any unknown value
            // falls through to the toast.
            when (prefs.getString("pkey_wf_track_save", "pref_wf_show_on_map")) {
                "pref_wf_show_on_map" ->
                    TrackDatabase.factory.showOnMap(activity, longArrayOf(id), false)
                "pref_wf_show_details" -> {
                    val intentShowTrackDetails = Intent(activity, TrackDetailsFragmentActivity::class.java)
                    intentShowTrackDetails.putExtra("trackId", id)
                    activity.startActivity(intentShowTrackDetails)
                }
                else -> Toast.makeText(activity, R.string.msg_track_saved, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showGpsStatusDialog(act: FragmentActivity, service: TrackingService.TrackingBinder?) {
        // Works as a toggle: when the flags match mask 4100 locating is stopped, otherwise it is
        // started. Because it uses requestLocationPermission, coarse permission is enough when GPS
        // is off.
        if (service == null) return
        if (!requestLocationPermission(act, 18)) {
            return
        }

        try {
            if (BitUtils.hasFlag(service.stateFlags, 4100)) {
                service.stopLocateMe()
            } else {
                // Only a startLocating result of 3 brings up the dialog with the hints title and
                // the GPS-not-enabled message. Other results are ignored here.
                if (service.startLocating() == 3) {
                    act.supportFragmentManager.apply {
                        val ft = beginTransaction()
                        findFragmentByTag("dlg.gps")?.also {
                            ft.remove(it)
                        }

                        LocationSettingsDialogFragment().apply {
                            arguments = Bundle().apply {
                                putString("title", act.getString(R.string.lbl_hints))
                                putString("msg", act.getString(R.string.msg_gps_not_enabled))
                            }
                            show(ft, "dlg.gps")
                        }
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    fun onTrackButtonClicked(ctx: FragmentActivity, service: TrackingService.TrackingBinder?): Boolean {
        // Returns false for a null binder or when the rating prompt replaces the start. It returns
        // true otherwise, even when the start flow only showed a dialog.
        if (service == null) return false

        val recState = service.stateFlags
        if (BitUtils.hasFlag(recState, 386)) {
            stopTracking(ctx, service)
        } else {
            // An unlicensed install with 3 or more stored tracks gets the rating prompt instead of
            // the start flow, while stopping is never blocked. Example: with trackCount 2 the flow
            // proceeds, and with 3 the prompt appears.
            if (!AppHelper.isLicensed(ctx.application) && TrackDatabase.factory.get(ctx).trackCount >= 3L) {
                AppHelper.showRatingPrompt(ctx)
                return false
            }
            startTrackingFlow(ctx, service)
        }

        return true
    }

    /**
     * Held by the singleton object, so it is shared by every activity that calls these methods and
     * is not reset when a screen closes.
     */
    private var dialogShown = false

    /**
     * Shared across activities in the same way as dialogShown. It is set when
     * ConfirmDialogFragment2 is shown and cleared only when recording starts.
     */
    private var resetDialogShown = false
}

/** The name the tracking screens and lists use for [TrackingHelper]. */
typealias TrackActions = TrackingHelper
