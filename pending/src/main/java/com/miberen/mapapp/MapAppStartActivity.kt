/*
 * Runs the app's launch sequence. On a first start, meaning "lic.accepted" is not stored, it shows
 * a license fragment; accepting it leads to a cache-root dialog on API 19+ or straight to
 * initialization. Later starts go directly to initialization. StartupTask runs the preparation,
 * the cache-root checks, the startup steps, core initialization and the tracking service on a
 * background thread. It reports progress to the bar and returns bit flags. handleStartupResult
 * opens the map activity for 0 and otherwise shows a dialog whose action code comes back through
 * the dialog callbacks. StartupState is marked in progress when the task starts and is cleared
 * when its result is handled.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import appstart.AppStartHandler
import core.CoreInitializer
import dialogs.ActionDialogFragment
import dialogs.CacheRootDialogFragment
import dialogs.MessageDialogFragment
import app.geo.DialogHelper as DialogUtils
import app.geo.FileUtils as FileChecks
import app.geo.NetworkChecker as LocaleHelper
import app.geo.Logger
import utils.NightModeSettings
import utils.StartupResults
import utils.StartupState
import java.io.File

/**
 * The 'gate keeper' for all other app Activities.
 *
 */
class MapAppStartActivity : FragmentActivity(), MessageDialogFragment.Listener, StartupDialogListener,
    CacheRootDialogFragment.Listener {

    /**
     * Lateinit views bound in onCreate; onProgressUpdate writes to them, so the task must not
     * publish progress before setContentView has run.
     */
    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView

    /** If this is the first app start;**/
    private var firstStart = false
    /**
     * Read by startMapActivity, which switches the map intent to ACTION_VIEW with "view_new_msgs"
     * when this is true; StartupTask sets it to false.
     */
    private var showMessages = false

    /**
     * Custom getter, so every access fetches the default shared preferences again; StartupTask
     * also reads it from its background thread.
     */
    private val activityPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this@MapAppStartActivity)

    /**
     * Taken from the launching intent's "recovery_mode" extra in onCreate and passed on to the map
     * activity.
     */
    private var recoveryMode: Boolean = false


    /**
     * Receives StartupTask's bit flags: 1 means the cache root is not accessible and 2 means less
     * than 1 MiB is free. The task returns right after setting 1, so the two flags never appear
     * together. For example, result 2 shows the warning dialog with action 1, where
     * onDialogResult(1) opens the map and onDialogAction(1) finishes.
     */
    private fun handleStartupResult(result: Int) {
        // Cleared before branching, so the in-progress state is also reset when a dialog is shown
        // instead of the map.
        StartupState.setInProgress(this, false)

        if (result == 0) {
            startMapActivity()
        } else {

            if (StartupResults.hasFlag(result, 2)) {
                val dlg = MessageDialogFragment()
                val args = Bundle()
                args.putString("title", getString(R.string.prot_msg_check_failed_title))
                args.putString("msg", getString(R.string.prot_msg_check_failed_msg))
                args.putString("bt.pos.txt", getString(R.string.yes))
                args.putString("bt.neg.txt", getString(R.string.cancel))
                args.putInt("action", 1)
                dlg.arguments = args
                DialogUtils.showDialog(supportFragmentManager, dlg, true)
            } else if (StartupResults.hasFlag(result, 1)) {
                var rootFilesAvailable = false
                // On API 19+, if CacheRootHelper.findRoot returns candidate directories, an action
                // dialog with code 3 is offered; onDialogAction routes code 3 to the selection
                // screen.
                if (Build.VERSION.SDK_INT >= 19) {
                    val androidDataFiles = CacheRootHelper.findRoot(this)
                    if (androidDataFiles != null) {
                        // found some...let him pick the right directory...
                        rootFilesAvailable = true
                        val dlg = ActionDialogFragment()
                        val args = Bundle()
                        args.putInt("action", 3)
                        args.putString("bt.pos.txt", getString(R.string.cacheroot_bt_change))
                        args.putString("bt.neg.txt", getString(R.string.cancel))
                        dlg.arguments = args
                        // commitAllowingStateLoss does not throw if the activity's state was
                        // already saved, which can happen because this runs from the task's
                        // completion.
                        supportFragmentManager.beginTransaction().add(dlg, "dialog").commitAllowingStateLoss()
                    }
                }

                // Used when no candidates were found or on older APIs; action 2 also leads to
                // openCacheRootSelection.
                if (!rootFilesAvailable) {
                    val dlg = MessageDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(R.string.error_msg_control_file_title))
                    args.putString("msg", getString(R.string.diag_prot_prot_file_msg))
                    args.putString("bt.pos.txt", getString(R.string.cacheroot_bt_change))
                    args.putString("bt.neg.txt", getString(R.string.cancel))
                    args.putInt("action", 2)
                    dlg.arguments = args
                    DialogUtils.showDialog(supportFragmentManager, dlg, true)
                }
            }
        }
    }

    /**
     * The "dlg.cache_root" tag is how onRequestPermissionsResult finds this dialog again.
     */
    private fun showCacheRootDialog() {
        CacheRootDialogFragment().apply {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogStyle)
            show(supportFragmentManager, "dlg.cache_root")
        }

    }

    /**
     * Finishing removes the start screen from the back stack once the selection activity is
     * launched.
     */
    private fun openCacheRootSelection() {
        startActivity(Intent(this, CacheRootSelectionActivity::class.java))
        finish()
    }

    /**
     * Sets the in-progress flag before execute; handleStartupResult clears it.
     */
    private fun startStartupTask() {
        StartupState.setInProgress(this, true)
        StartupTask().execute()
    }

    private fun startMapActivity() {
        // The target activity class comes from MapAppSpecificsLoader, and extras carry the
        // first-start, recovery and message-view state across.
        val mapActivityClass = MapAppSpecificsLoader.getInstance(this).mapActivityClass
        val intent = Intent(this, mapActivityClass)
        if (firstStart) {
            intent.putExtra("frst.strt", true)
        }
        if (recoveryMode) {
            intent.putExtra("recovery_mode", true)
        }

        val action = getIntent().action
        // The launching intent's action is forwarded as "as_action" only when ActionRegistry
        // contains it.
        if (action != null && ActionRegistry.get().contains(action)){
            intent.putExtra("as_action", action)
        }

        if (showMessages) {
            Logger.info("Start Map Activity with message list")
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "view_new_msgs")
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    /**
     * Storing "lic.accepted" makes the next fresh onCreate take the non-first-start path.
     */
    override fun onLicenseAccepted() {
        val prefs = activityPrefs
        val editor = prefs.edit()
        editor.putBoolean("lic.accepted", true)
        editor.apply()

        // on versions below 4.4 we can just start working, for newer versions
        // we to check if we have access to external storage or ask user to
        if (Build.VERSION.SDK_INT >= 19) {
            showCacheRootDialog()
        } else {
            startStartupTask()
        }
    }

    /**
     * 1 and 5 close the app, 2 and 3 open cache-root selection, and 17 asks for storage permission
     * with 17 as the request code, which onRequestPermissionsResult checks.
     */
    override fun onDialogAction(action: Int, args: Intent?) {
        when (action) {
            1 -> finish()
            5 -> finish()
            2,
            3 -> openCacheRootSelection()
            17 -> {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    action
                )
            }
        }
    }

    /**
     * Stores the chosen path and marks it as picked from the list before initialization starts.
     */
    override fun onCacheRootSelected(cacheRoot: File) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
            apply()
        }

        startStartupTask()
    }

    override fun onDialogResult(action: Int, args: Intent?) {
        when (action) {
            1,
            2,
            3,
            5 -> startMapActivity()
        }
    }

    /**
     * Only action 5 finishes on cancel; other cancellations leave the activity as it is.
     */
    override fun onDialogCancelled(action: Int) {
        when (action) {
            5 -> finish()
        }
    }

    override fun onDialogClosed() {
        finish()
    }

    override fun onDialogTick(action: Int) {
        // no op
    }

    /**
     * Night mode is settled before super.onCreate and before the layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = activityPrefs
        if (NightModeSettings.isNightModeSet(this)) {
            NightModeSettings.apply(prefs)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        super.onCreate(savedInstanceState)

        Logger.setContext(applicationContext)

        PreferenceManager.setDefaultValues(this, R.xml.prefs1, false)

        // make sure the defaults of the further preference files are set
        PreferenceManager.setDefaultValues(this, R.xml.prefs_data_handling, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_map_source, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_track_recorder, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_info_panels, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_map_opts, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_tracking, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_units, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_mnt, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_font_size, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_routing, false)
        PreferenceManager.setDefaultValues(this, R.xml.prefs_gps, false)

        // Runs AppStartHandler's start hook after the preference defaults have been loaded.
        AppStartHandler.getInstance(this).onAppStart(this, activityPrefs, false)

        recoveryMode = intent.getBooleanExtra("recovery_mode", false)

        // A saved locale is applied only when it is not "default" and differs from the one
        // currently set.
        if (LocaleHelper.isCustomLocaleSupported()) {
            val localeVal = prefs.getString("cb_custom_locale", null)
            if (localeVal != null && "default" != localeVal) {
                val curLang = LocaleHelper.getLocale(baseContext)
                if (curLang != localeVal) {
                    LocaleHelper.setLocale(baseContext, localeVal)
                }
            }

        }

        setContentView(R.layout.activity_startup)

        // Max 10 matches StartupTask's progress values, which run from 1 to 9.
        prgBar = findViewById<ProgressBar>(R.id.progress_bar).apply {
            // init progress bar
            max = 10
            progress = 1
        }
        prgStatusTV = findViewById(R.id.tv_progress)

        // Only a fresh creation shows the license or starts the task and increments the counter; a
        // recreated activity does neither.
        if (savedInstanceState == null) {

            // Example: on a new install "lic.accepted" is missing, so firstStart is true, the
            // license fragment is added and the task waits for onLicenseAccepted.
            firstStart = !prefs.getBoolean("lic.accepted", false)
            if (firstStart) {
                // load and show the license text agreement
                val licFrag = LicenseFragment()
                if (resources.getBoolean(R.bool.with_prot_mentor_impl)) {
                    val ctx = applicationContext
                    MapAppSpecificsLoader.getInstance(ctx).onFirstStart(ctx)
                }
                supportFragmentManager.beginTransaction().add(R.id.container, licFrag, "lic").commit()
            } else {
                startStartupTask()
            }

            // "app_sc" counts fresh creations; for example, a stored 4 becomes 5.
            val appStartCounter: Int = prefs.getInt("app_sc", 0)
            prefs.edit().putInt("app_sc", appStartCounter + 1).apply()
        }
    }

    /**
     * A denied or empty result finishes the activity; a grant for code 17 is passed to the
     * cache-root dialog if it is still attached.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // an interrupted request delivers empty results and counts as a cancellation
            grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED -> finish()
            else -> when (requestCode) {
                17 -> {
                    val f = supportFragmentManager.findFragmentByTag("dlg.cache_root")
                    if (f != null) {
                        (f as CacheRootDialogFragment).onPermissionGranted()
                    }
                }
            }
        }
    }

    /**
     * asynchronous startup logic.
     */
    private inner class StartupTask : AsyncTask<Void, Int, Int>() {

        /**
         * Application context handed to the specifics, the startup steps and CoreInitializer.
         */
        private val ctx: Context = this@MapAppStartActivity.applicationContext

        private val mapAppSpecifics = MapAppSpecificsLoader.getInstance(ctx)

        /**
         * Clamped to at least 0 when read; a missing preference gives -1, which becomes 0.
         */
        private var mapLayerId: Long = 0

        /**
         * Any exception is logged and the flags gathered so far are returned. For example, a
         * failure after the checks returns 0 and still opens the map.
         */
        override fun doInBackground(vararg unused: Void): Int {

            var result = 0

            try {
                publishProgress(1)

                mapAppSpecifics.prepare()

                publishProgress(3)

                reportStep()

                val cacheRoot = CacheRootHelper.getCacheFile(ctx)
                // check if cache root is valid
                if (!FileChecks.isAccessible(cacheRoot)) {
                    // An inaccessible root ends the task here with 1, skipping the steps, core
                    // initialization and service start.
                    result = result or 1
                    return result
                }

                // check storage if we should show the warning
                if (cacheRoot.exists() && FileChecks.getFreeSpace(cacheRoot) < 1024L * 1024L) {
                    result = result or 2
                }

                // Steps may be null; they run in list order on this background thread with the
                // cache root.
                mapAppSpecifics.getStartupSteps(this@MapAppStartActivity)?.let { steps ->
                    if (steps.isNotEmpty())
                        steps.forEach { it.run(ctx, cacheRoot) }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    val prefs = activityPrefs
                    // One-time initialization guarded by "bs.inited" stores a starting map scale
                    // derived from the screen density.
                    if (!prefs.getBoolean("bs.inited", false)) {
                        val display = this@MapAppStartActivity.windowManager.defaultDisplay
                        val dm = DisplayMetrics()
                        display.getMetrics(dm)
                        val startScale = CacheRootHelper.scale(dm.density, 2)

                        val editor = activityPrefs.edit()
                        editor.putFloat("map.scale", startScale)
                        editor.putBoolean("bs.inited", true)
                        editor.apply()
                    }
                }

                reportStep()

                publishProgress(4)
                mapLayerId = Math.max(0L, activityPrefs.getLong("map.layer.id", -1))

                CoreInitializer.initialize(ctx)

                publishProgress(5)

                // some more app specific tasks...
                mapAppSpecifics.configure(ctx)

                // The message check is controlled by a resource flag; progress 6 shows the
                // "checking for new messages" text.
                if (resources.getBoolean(R.bool.check_new_msgs_on_start)) {
                    publishProgress(6)

                    mapAppSpecifics.resetMessages()
                    showMessages = false
                }

                reportStep()

                publishProgress(7)

                // The tracking service is started from the background thread as the last step.
                startService(Intent(this@MapAppStartActivity, TrackingService::class.java))

                reportStep()

                publishProgress(9)
            } catch (e: Exception) {
                Logger.error(e)
            }

            return result
        }

        private fun reportStep() {
        }

        /**
         * Drops the result when the activity is no longer alive, so no dialog or activity starts
         * from a dead screen.
         */
        private fun onResult(result: Int) {
            if (!LocaleHelper.isAlive(this@MapAppStartActivity)) return
            handleStartupResult(result)
        }

        /**
         * Only the first value is used and it is assumed non-null; 2 and 3 set a status text and 6
         * sets the message-check text.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            val state = values[0]!!
            prgBar.progress = state

            when (state) {
                2, 3 -> prgStatusTV.text = getString(R.string.startup_state_2)
                6 -> {
                    prgStatusTV.text = "Checking for new messages..."
                }
            }
        }

        override fun onPostExecute(result: Int) {
            onResult(result)
        }
    }

    companion object

}
