/*
 * Runs a list of device and app diagnostics and shows each result as a tile in a grid. onCreate
 * builds the check list with loadChecks, and every onResume attaches a fresh ChecksAdapter over
 * systemChecksArray and starts runChecks. runChecks runs the checks one after another on a
 * background dispatcher and redraws the grid after each one. When the run ends it clears the
 * running flag, refreshes the menu, shows a Snackbar if any check failed, and saves the overall
 * outcome to default preferences. While running is false, tapping a failed tile starts that
 * check's resolve action, and the options menu can rerun the checks or show a text report built
 * from the grid's current items.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.Check.CheckResult
import com.miberen.mapapp.Check.CheckStatus
import com.jakewharton.processphoenix.ProcessPhoenix
import com.google.android.material.snackbar.Snackbar
import com.miberen.mapapp.R.string as AppStrings
import app.dialogs.AlertDialogFragment
import utils.BatteryOptimizationHelper
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.LocationProvider
import app.geo.NetworkUtils
import app.geo.PermissionHelper
import utils.ReportBuilder
import app.geo.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Shows different checks about the system we're running on.
 *
 */
class SystemCheckActivity : BaseToolbarActivity(), RestartPromptHost {

    private lateinit var root: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var gridView: GridView
    private lateinit var systemChecksArray: Array<SystemCheck>

    /**
     * Starts as true, so tile taps are ignored and the rerun menu item stays disabled until the
     * first run finishes.
     */
    private var running = true

    /**
     * Holds the current run so a new run can cancel and wait for it, and so onPause can cancel it.
     */
    private var checksJob: Job? = null

    /**
     * Reads the checks back from gridView's adapter rather than from systemChecksArray, so it
     * reports the list shown on screen and needs onResume or the rerun item to have set an adapter
     * first.
     */
    private fun buildReport(): String {
        val sb = ReportBuilder()
        sb.append("${getString(AppStrings.report_title)} Report")
        sb.add(DateFormatHelper.format(System.currentTimeMillis()))
        sb.add("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        sb.add("")

        val adapter = gridView.adapter
        for (i in 0 until adapter.count) {
            val item = adapter.getItem(i) as BaseSystemCheck
            // Each entry is the label with its pass flag, then the details: the stored details
            // message if one was set, otherwise getDetails, then a blank line.
            sb.addLine("${item.label.message} : ${item.passed}", 2)
            sb.add(item.detailsMsg?.message ?: item.getDetails(applicationContext))
            sb.add("")
        }

        return sb.toString()
    }

    /**
     * Builds the list of checks to run.
     */
    private fun loadChecks() {
        // Used only below, to drop overlay checks that need a licensed build.
        val isPro = AppHelper.isLicensed(application)

        val checks = ArrayList<SystemCheck>()
        checks.add(NetworkCheck(this))
        checks.add(CacheRootCheck(this))
        checks.add(CacheSpaceCheck(this))

        checks.add(LocationCheck(this))

        // Checks tied to newer platform features are added only from these API levels: 29 for
        // background location, 23 for battery optimization, 33 for notifications.
        if (Build.VERSION.SDK_INT >= 29) {
            checks.add(BackgroundLocationCheck(this))
        }

        if (Build.VERSION.SDK_INT >= 23) {
            checks.add(BatteryOptimizationCheck(this))
        }

        checks.add(TileSourceCheck(this))

        if (Build.VERSION.SDK_INT >= 33) {
            checks.add(NotificationCheck(this))
        }

        // Extra checks come from the service locator; a null result adds none. A check is kept
        // unless it needs the pro version and the app is not licensed, so three overlay checks
        // with one marked needsProVersion give three when licensed and two when not.
        ServiceLocator.getInstance(applicationContext).createOverlays(application)?.let { additionalChecks ->
            checks.addAll(additionalChecks.filter {
                if (!it.needsProVersion) true
                else {
                    if (isPro) {
                        true
                    } else {
                        false
                    }
                }
            })
        }

        // Network availability is tested at load time, so the list can gain or lose these two
        // checks each time loadChecks runs.
        if (NetworkUtils.isNetworkAvailable(this)) {
            checks.add(WebServiceCheck(this))
            checks.add(SystemTimeCheck(this))
        }

        checks.add(CitiesDbCheck(this))

        // The adapter and runChecks both use this array, so after reloading a new adapter has to
        // be attached, as the rerun menu item does.
        systemChecksArray = checks.toTypedArray()
    }

    private fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Taps during a run are ignored, and a tap on a passed check does nothing. The current
        // cache root is fetched again on each tap.
        if (!running) {
            val check = gridView.getItemAtPosition(position) as BaseSystemCheck
            if (!check.passed) {
                check.startResolveAction(this, AppHelper.getCacheRootDir(this))
            }
        }
    }

    /**
     * getView is overridden, so the -1 layout id passed to ArrayAdapter is never used to inflate
     * rows.
     */
    private class ChecksAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        items: Array<SystemCheck>
    ) : ArrayAdapter<SystemCheck>(ctx, -1, items) {

        /**
         * Every tile reports as clickable, including ones still in progress; onItemClick decides
         * whether a tap does anything.
         */
        override fun isEnabled(position: Int) = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val retView: View
            val holder: ViewHolder
            // New rows are inflated once and keep their child views in a ViewHolder stored as the
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                retView = inflater.inflate(R.layout.system_check_item, parent, false)
                holder = ViewHolder()
                holder.tvLabel = retView.findViewById(R.id.tv_label)
                holder.tvTook = retView.findViewById(R.id.tv_took)
                holder.viewswitcher = retView.findViewById(R.id.viewswitcher)
                holder.viewIcon = retView.findViewById(R.id.view_icon)
                retView.tag = holder
            } else {
                retView = convertView
                holder = retView.tag as ViewHolder
            }

            getItem(position)?.let {
                holder.tvLabel.text = it.getLabel(context)
                // A check still in progress gets only its label; the switcher shows child 1 and
                // the colour, icon and details are set once the check has finished.
                if (!it.inProgress) {
                    holder.viewswitcher.displayedChild = 1
                    // The passed flag picks both the label colour (okColor or warnColor) and the
                    // icon resource.
                    if (it.passed) {
                        holder.tvLabel.setTextColor(okColor)
                        holder.viewIcon.setBackgroundResource(it.getCheckIconResource(true))
                    } else {
                        holder.tvLabel.setTextColor(warnColor)
                        holder.viewIcon.setBackgroundResource(it.getCheckIconResource(false))
                    }
                    holder.tvTook.text = it.getDetails(context)
                }
            }

            return retView
        }
    }

    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvTook: TextView
        lateinit var viewswitcher: ViewSwitcher
        lateinit var viewIcon: View
    }

    /**
     * Fails when the app is still subject to battery optimization; the resolve action opens the
     * system settings for it on API 23 and up.
     */
    private class BatteryOptimizationCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(R.string.battery_optimization), "Checking battery optimization")) {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            return if (BatteryOptimizationHelper.isBatteryOptimized(activity)) CheckStatus.Error else CheckStatus.Ok
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (Build.VERSION.SDK_INT >= 23) {
                BatteryOptimizationHelper.openBatteryOptimizationSettings(ctx)
            }
        }
    }

    private class LocationCheck(activity: Activity) :
        BaseSystemCheck(activity.applicationContext, CheckResult(activity.getString(R.string.location_access), "Location Access")) {

        /**
         * False only when the last run failed because of a missing permission. startResolveAction
         * uses it to choose between asking for permissions and opening location settings.
         */
        private var granted = true

        /**
         * The checks run in order: a location provider must be enabled, then, where runtime
         * permissions apply, fine location must be granted, then on API 29 and up background
         * location too. The first failure sets its details and returns Error.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            // Reset on every run so a previous permission failure does not carry over.
            granted = true
            if (!TrackingHelper.isGpsEnabled(activity)) {
                detailsMsg = CheckResult(
                    "${activity.getString(R.string.location_provider_disabled)}\n${activity.getString(R.string.enable_location_provider_hint)}",
                    "no location provider enabled"
                )
                return CheckStatus.Error
            } else {
                if (PermissionHelper.isRuntimePermissionCheckNeeded()) {
                    if (!TrackingHelper.hasFineLocationPermission(activity)) {
                        detailsMsg = CheckResult(
                            "${activity.getString(R.string.location_permission_missing)}\n${activity.getString(R.string.location_permission_hint)}",
                            "no location access permission"
                        )
                        granted = false
                        return CheckStatus.Error
                    }
                    if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        detailsMsg = CheckResult(activity.getString(R.string.background_location_permission_missing))
                        granted = false
                        return CheckStatus.Error
                    }
                }
            }

            // On success the details show the last known location, formatted with the user's
            // coordinate settings, or the generic success text if there is none.
            val lastLoc = LocationProvider.getLastKnownLocation(activity)
            detailsMsg = if (lastLoc != null) {
                CheckResult(
                    CoordFormatProvider.createFromDefaultPrefs(activity).formatLocationWithType(activity, lastLoc))
            } else {
                CheckResult(
                    activity.getString(R.string.check_success),
                    "Success"
                )
            }
            return CheckStatus.Ok
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                // On API 29 fine and background location are requested together. Above 29, when
                // fine location is already granted, only background is requested. In every other
                // case only fine location is requested.
                val perms = if (Build.VERSION.SDK_INT == 29) arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) else if (Build.VERSION.SDK_INT > 29 && TrackingHelper.hasFineLocationPermission(ctx)) arrayOf(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) else arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                // Request code 123 is not handled in onRequestPermissionsResult, which reacts only
                // to 47156.
                ActivityCompat.requestPermissions(
                    ctx,
                    perms,
                    123
                )
            } else {
                // startActivity throws if nothing can handle the intent; the exception message is
                // shown as a toast instead of crashing.
                try {
                    ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Passes only when background location permission is granted; the result is kept in granted so
     * the resolve action asks for the permission only after a failed run.
     */
    private class BackgroundLocationCheck(activity: Activity) :
        BaseSystemCheck(activity.applicationContext, CheckResult(activity.getString(R.string.background_location))) {

        private var granted = true

        override fun internalRunCheck(
            activity: FragmentActivity,
            cacheRootDir: File
        ): CheckStatus {
            granted = TrackingHelper.hasBackgroundLocationPermission(activity)
            return if (granted) CheckStatus.Ok else CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                // the result of this request is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(
                    ctx,
                    arrayOf(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ),
                    47156
                )
            }
        }
    }

    /**
     * Passes when the service locator returns a renderer and fails on null. Any exception is
     * logged, and its localized message, else its plain message, else a generic error text becomes
     * the details.
     */
    private class TileSourceCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(R.string.renderer))) {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            return try {
                val baseContext = activity.baseContext
                val renderer = ServiceLocator
                    .getInstance(baseContext)
                    .getRenderer(baseContext)
                if (renderer != null) CheckStatus.Ok else CheckStatus.Error
            } catch (e: Exception) {
                e.logError()
                detailsMsg = CheckResult(
                    e.localizedMessage ?: e.message ?: activity.getString(
                        R.string.error_occurred
                    )
                )
                CheckStatus.Error
            }
        }
    }

    private class CitiesDbCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(R.string.city_db))) {

        /**
         * Shows the city count through a plurals resource; the count is narrowed to Int only to
         * pick the plural form.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            val appCtx = activity.applicationContext

            val citiesDb = CitiesDatabase.getInstance(activity.applicationContext)
            val cityCount = citiesDb.getCityCount()

            detailsMsg = CheckResult(appCtx.resources.getQuantityString(R.plurals.cities_count, cityCount.toInt(), cityCount))

            // Any positive count passes. With zero cities the check always fails, and the details
            // switch to a missing-asset message only when cities.db cannot be opened from assets.
            return if (cityCount > 0) {
                CheckStatus.Ok
            } else {
                try {
                    appCtx.assets.open("cities.db").close()
                } catch (e: Exception) {
                    detailsMsg = CheckResult("Asset cities.db does not exist!")
                }
                CheckStatus.Error
            }
        }
    }

    /**
     * Compares device time with an NTP server; this check is added only when a network was
     * available while the list was built.
     */
    private class SystemTimeCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(AppStrings.system_time), "System Time"), "Checking system date / time ...") {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            val client = NtpTimeClient()
            return try {
                // The first element of the reply is used as the server time in milliseconds. The
                // details show the local time and the difference now minus server time, so a local
                // 1000 against a server 900 shows a difference of 100ms.
                val timestamp = client.requestTime("pool.ntp.org", 10000, 10000)[0]
                val now = System.currentTimeMillis()
                detailsMsg = CheckResult("${DateFormatHelper.format(now)} (\u0394 ${now - timestamp}ms)")
                CheckStatus.Ok
            } catch (e: IOException) {
                e.logError()
                CheckStatus.Error
            }
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }

    private class NetworkCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(R.string.network), "Network"), "Checking network connection ...") {

        /**
         * Passes exactly when NetworkUtils reports a network, with success or no-network details
         * to match; the resolve action opens the wireless settings.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            val hasNetwork = NetworkUtils.isNetworkAvailable(activity)
            detailsMsg = if (hasNetwork) {
                CheckResult(activity.getString(R.string.check_success), "Success")
            } else {
                CheckResult(activity.getString(R.string.no_network))
            }
            return if (hasNetwork) CheckStatus.Ok else CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    private class WebServiceCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(AppStrings.web_service_connection), "Geoweb connection")) {

        /**
         * Requests the layer URL built for osm and passes only when a response arrives, parses as
         * JSON and isResultOk accepts it. A null response or any exception, including a JSON parse
         * error, ends as Error.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            try {
                val url = GeoServiceClient.buildLayerUrl(activity.applicationContext, "osm")
                val responseStr = GeoServiceClient.fetchText(activity, url)
                if (responseStr != null) {
                    val json = JSONObject(responseStr)
                    return if (GeoServiceClient.isResultOk(json)) CheckStatus.Ok else CheckStatus.Error
                }
            } catch (e: Exception) {
                e.logError()
            }

            return CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    private class CacheRootCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(R.string.cache_root), "Cache Root Path")) {

        /**
         * Fails if the cache root does not exist, or else if FileUtils does not find it usable.
         * When it passes, the details show the absolute path.
         */
        override fun internalRunCheck(
            activity: FragmentActivity,
            cacheRootDir: File
        ): CheckStatus {
            val ctx = activity.applicationContext
            if (!cacheRootDir.exists()) {
                detailsMsg = CheckResult(ctx.getString(R.string.dir_not_existing, cacheRootDir.absolutePath), "Not existing: ${cacheRootDir.absolutePath}")
                return CheckStatus.Error
            }

            if (!FileUtils.isUsableDir(cacheRootDir)) {
                detailsMsg = CheckResult(ctx.getString(R.string.dir_not_writable), "Not writable: ${cacheRootDir.absolutePath}")
                return CheckStatus.Error
            }

            detailsMsg = CheckResult(cacheRootDir.absolutePath)
            return CheckStatus.Ok
        }

        /**
         * The resolve action opens the screen for choosing another cache root.
         */
        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(ctx, CacheRootSelectionActivity::class.java))
        }
    }

    private class CacheSpaceCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckResult(ctx.getString(R.string.block_size))) {

        /**
         * -1 means no block size was read; it is not reset between runs, so a value once read
         * stays until a new one replaces it.
         */
        private var blockSize: Long = -1L

        override fun internalRunCheck(
            activity: FragmentActivity,
            cacheRootDir: File
        ): CheckStatus {
            // StatFs is queried only when the cache root's absolute path contains "ext"; for other
            // paths the stored value is kept.
            if (cacheRootDir.absolutePath.contains("ext")) {
                val stat = StatFs(cacheRootDir.path)
                blockSize = stat.blockSizeLong
            }
            if (blockSize != -1L) {
                detailsMsg = CheckResult(activity.getString(R.string.block_size_value, blockSize))
            }

            // Only block sizes above 4096 bytes give Warn, which runChecks counts as passing. 8192
            // warns, 4096 passes, and -1 passes with no details.
            return if (blockSize > 4096) {
                CheckStatus.Warn
            } else CheckStatus.Ok
        }

        /**
         * The resolve action shows the stored block size in a dialog, -1 included if it was never
         * read.
         */
        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            val adf = AlertDialogFragment()
            adf.arguments = Bundle().apply {
                putString("msg", ctx.getString(
                    AppStrings.block_size_hint,
                    "$blockSize ${ctx.getString(R.string.unit_bytes)}"
                ))
            }
            DialogHelper.show(ctx, adf)
        }
    }

    private class NotificationCheck(activity: Activity) : BaseSystemCheck(
        activity,
        CheckResult(activity.getString(R.string.notifications))
    ) {
        private val permission = Manifest.permission.POST_NOTIFICATIONS
        private var granted = true

        /**
         * Passes when POST_NOTIFICATIONS is granted. granted records the outcome so the resolve
         * action asks for the permission only after a failed run.
         */
        override fun internalRunCheck(
            activity: FragmentActivity,
            cacheRootDir: File
        ): CheckStatus {
            return if (ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                detailsMsg = CheckResult(activity.getString(R.string.check_success), "Success")
                granted = true
                CheckStatus.Ok
            } else {
                detailsMsg =
                    CheckResult(activity.getString(R.string.notification_permission_missing))
                granted = false
                CheckStatus.Error
            }
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                ActivityCompat.requestPermissions(
                    ctx,
                    arrayOf(permission),
                    123
                )
            }
        }
    }

    /**
     * The cache root is read once per run and given to every check.
     */
    private fun runChecks(vararg checks: SystemCheck) {
        val cacheRootDir = AppHelper.getCacheRootDir(this@SystemCheckActivity)
        // The previous run is cancelled, and the new coroutine joins it before starting, so two
        // runs never update the grid at the same time.
        val previousJob = checksJob
        previousJob?.cancel()
        checksJob = CoroutineScope(Dispatchers.Main).launch {
            previousJob?.join()
            var failedCount = 0
            var okCount = 0

            // Checks run one after another on Dispatchers.Default. Ok and Warn count as passed and
            // every other status as failed.
            withContext(Dispatchers.Default) {
                running = true
                for (check in checks) {
                    val status = check.runCheck(this@SystemCheckActivity, cacheRootDir)

                    if (status == CheckStatus.Ok || status == CheckStatus.Warn) okCount++
                    else failedCount++

                    // refresh the grid after every single check
                    withContext(Dispatchers.Main) {
                        gridView.invalidateViews()
                    }
                }
            }
            // From here the code is back on the main dispatcher. Clearing running re-enables taps,
            // and invalidateOptionsMenu makes onPrepareOptionsMenu enable the rerun item again.
            running = false
            gridView.invalidateViews()
            invalidateOptionsMenu()

            var allChecksPassed = true
            if (failedCount > 0) {
                // The Snackbar's OK action is empty and only dismisses it.
                Snackbar.make(root, AppStrings.some_checks_failed, Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.ok) {
                    }
                    .show()

                allChecksPassed = false
            }

            // Stores whether this run had no failures under all_syschecks_passed; Warn results do
            // not make it false.
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean("all_syschecks_passed", allChecksPassed)
                .apply()
        }
    }

    /**
     * Restarts the whole app process through ProcessPhoenix; both dialog arguments are ignored.
     */
    private fun restartApp(dialog: DialogInterface, which: Int) {
        ProcessPhoenix.triggerRebirth(applicationContext)
    }

    /**
     * Lets checks ask for a restart: the positive button restarts the process, and the negative
     * button just closes the dialog.
     */
    override fun showRestartPrompt() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.restart_required_msg)
        builder.setPositiveButton(R.string.restart) { dialog, which -> restartApp(dialog, which) }
        builder.setNegativeButton(android.R.string.ok, null)
        builder.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_check)

        root = findViewById(R.id.root)
        viewFlipper = findViewById(R.id.view_flipper)
        // Shows child 1 until onResume switches the flipper to child 0.
        viewFlipper.displayedChild = 1

        gridView = findViewById<GridView>(android.R.id.list)
        gridView.emptyView = findViewById(R.id.empty)

        // The list has to exist before onResume builds the adapter from systemChecksArray.
        loadChecks()
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemClick(parent, view, position, id)
        }

        // The tiles use a grid layout animation with a 0.2 delay for both columns and rows.
        val animation = AnimationUtils.loadAnimation(this, R.anim.grid_item_anim)
        gridView.layoutAnimation = GridLayoutAnimationController(animation, 0.2f, 0.2f)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item ids 1 to 4 are the ones matched in onOptionsItemSelected; id 2 is also looked
        // up in onPrepareOptionsMenu.
        menu.add(0, 1, 0, R.string.location_diagnostics)
        menu.add(0, 2, 0, R.string.menu_rerun_checks)
        menu.add(0, 3, 0, R.string.menu_check_report)
        menu.add(0, 4, 0, R.string.menu_speed_test)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Rerunning is blocked while a run is active.
        menu.findItem(2)?.isEnabled = !running
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                startActivity(Intent(this, ALocationProviderDiagnosticsActivity::class.java))
                true
            }
            2 -> {
                // Rebuilds the list, since licensing and network state may have changed, then
                // attaches a matching adapter before running all checks again.
                loadChecks()
                gridView.adapter = ChecksAdapter(baseContext, layoutInflater, systemChecksArray)
                runChecks(*systemChecksArray)
                true
            }
            3 -> {
                val adf = AlertDialogFragment()
                adf.arguments = Bundle().apply {
                    putString("title", "MD Report")
                    // The report text is built from the grid's current items at the moment the
                    // item is chosen.
                    putString("msg", buildReport())
                }
                DialogHelper.show(this, adf)
                true
            }
            4 -> {
                val intent = Intent(this, SDCardSpeedTestFragmentActivity::class.java)
                // The speed test gets the cache root as a file Uri in the pUri extra.
                intent.putExtra("pUri", Uri.fromFile(AppHelper.getCacheRootDir(baseContext)))
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the background location request (code 47156) is handled, and only when its first
        // result is denied. An empty result array gives null from firstOrNull and does nothing.
        if (requestCode == 47156 && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            PermissionHelper.onBackgroundLocationDenied(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume attaches a new adapter over the current array and reruns every check, so
        // results are refreshed after returning from any resolve screen.
        gridView.adapter = ChecksAdapter(baseContext, layoutInflater, systemChecksArray)
        viewFlipper.displayedChild = 0
        runChecks(*systemChecksArray)
    }

    override fun onPause() {
        // Stops the current run so no check keeps going while the activity is paused.
        checksJob?.cancel()
        super.onPause()
    }

    companion object {
        /**
         * ARGB colours: warnColor marks failed checks and okColor marks passed ones in the grid.
         */
        val warnColor = Color.parseColor("#ffd55027")
        val okColor = Color.parseColor("#ff689f38")
        @Suppress("unused") private val infoColor = Color.parseColor("#ff2750d5")
    }
}
