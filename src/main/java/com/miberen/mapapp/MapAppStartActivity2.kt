/*
 * Startup screen that prepares settings and then forwards to the main screen. onCreate picks a
 * night mode, writes defaults for each preference XML and applies the stored locale. It then
 * either shows the license fragment on a first start or calls viewModel.continueStartup().
 * Observers on the view model's progress, status and state drive the bar, the text and
 * handleState, which shows a warning dialog or moves on to the settings activity class. Dialog
 * buttons come back through onResult and onResultWithData, which switch on the same numbers the
 * dialogs receive as "action".
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialogs.AlertDialogFragment
import app.dialogs.CacheDirDialogFragment
import app.dialogs.CacheRootSelectionDialogFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkChecker
import app.geo.ThemeHelper
import java.io.File

/**
 * Start activity to decide on what to show on the app's start.
 */
class MapAppStartActivity2 : FragmentActivity(),
    AlertDialogFragment.Callback,
    LifecycleListener,
    CacheRootSelectionDialogFragment.FolderSelectListener {

    /**
     * Set to a 0..10 range in onCreate and updated by viewModel.progress; it is lateinit, so it
     * must not be used before setContentView.
     */
    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView

    /**
     * viewModels() ties the view model to this activity across configuration changes, so the
     * startup work is not restarted when the activity is recreated.
     */
    private val viewModel: StartViewModel by viewModels()

    /**
     * Used for callback ids 2 and 3; finish() removes this screen, so Back does not come back to
     * it.
     */
    private fun openCacheRootSelection() {
        startActivity(Intent(this, CacheRootSelectionActivity::class.java))
        finish()
    }

    private fun launchMainActivity() {
        // The target class comes from ServiceLocator rather than being fixed here.
        val iMain = Intent(this, ServiceLocator.getInstance(this).settingsActivityClass)
        if (viewModel.isFirstStart) iMain.putExtra(
            "frst.strt", true
        )
        if (viewModel.isRecoveryMode) iMain.putExtra(
            "recovery_mode", true
        )
        // The launching intent's action is forwarded as "as_action" only when AllowedCommands
        // lists it; a null or unknown action adds nothing.
        intent.action?.let {
            if (AllowedCommands.instance.commands.contains(it)) {
                iMain.putExtra("as_action", it)
            }
        }
        iMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(iMain)
        finish()
    }

    /**
     * Shared by every path that continues: state Ok, id 1 in onResult, and ids 2, 3 and 5 in
     * onResultWithData.
     */
    private fun proceedToMain() {
        launchMainActivity()
    }

    private fun getDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Only three states are acted on; any other state falls to the empty else branch and only the
     * progress and status observers show it.
     */
    private fun handleState(state: StartViewModel.State) {
        when (state) {
            StartViewModel.State.WarningLowMemory -> {
                val dialog = AlertDialogFragment()
                dialog.arguments = Bundle().apply {
                    putString("title", getString(R.string.warning))
                    putString("msg", getString(R.string.warn_device_memory))
                    putString("bt.pos.txt", getString(R.string.proceed))
                    putString("bt.neg.txt", getString(R.string.cancel))
                    putInt("action", 1)
                }
                DialogHelper.showDialog(supportFragmentManager, dialog, true)
            }

            StartViewModel.State.ErrorCacheDirNotWritable -> {
                // When a secondary storage dir is found, the cache dir dialog (action 3) is
                // offered; when it is null, the plain alert (action 2) is shown instead.
                val externalCacheRoots = UnitConverter.getSecondaryStorageDir(this)
                val dialogAdded = if (externalCacheRoots != null) {
                    CacheDirDialogFragment().apply {
                        arguments = Bundle().apply {
                            putInt("action", 3)
                            putString("bt.neg.txt", this@MapAppStartActivity2.getString(R.string.cancel))
                            putString(
                                "bt.pos.txt", this@MapAppStartActivity2.getString(R.string.show_more_options)
                            )
                        }
                    }.also {
                        // commitAllowingStateLoss does not throw if state has already been saved,
                        // but in that case the dialog may not come back after a restore.
                        supportFragmentManager.beginTransaction().add(it, "dialog")
                            .commitAllowingStateLoss()
                    }
                    true
                } else {
                    false
                }

                if (!dialogAdded) {
                    val dialog = AlertDialogFragment()
                    dialog.arguments = Bundle().apply {
                        putString("title", getString(R.string.no_cache_location_available))
                        putString("msg", getString(R.string.message_no_cache_root_available))
                        putString("bt.pos.txt", getString(R.string.show_more_options))
                        putString("bt.neg.txt", getString(R.string.cancel))
                        putInt("action", 2)
                    }
                    DialogHelper.showDialog(supportFragmentManager, dialog, true)
                }
            }

            StartViewModel.State.Ok -> {
                proceedToMain()
            }

            else -> {}
        }
    }

    private fun showCacheRootDialog() {
        CacheRootSelectionDialogFragment().apply {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog)
        }.show(supportFragmentManager, "dlg.cache_root")
    }


    /**
     * Stores "lic.accepted" = true, which onCreate reads so later starts skip the license, and
     * then opens the cache root dialog.
     */
    override fun onStarted() {
        getDefaultPreferences().edit {
            putBoolean("lic.accepted", true)
        }
        showCacheRootDialog()
    }

    override fun onStopped() {
        finish()
    }


    override fun onNeutralClick(callbackId: Int) {


    }

    /**
     * Id 17 requests write permission and reuses 17 as the request code, so the answer comes back
     * to onRequestPermissionsResult's 17 branch.
     */
    override fun onResult(callbackId: Int, result: Intent?) {
        when (callbackId) {
            5 -> finish()

            // "Proceed" on the low-memory warning (positive button)
            1 -> proceedToMain()

            3 -> openCacheRootSelection()

            2 -> openCacheRootSelection()

            17 -> {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), callbackId
                )
            }
        }
    }

    /**
     * Here 1 finishes the activity, while 2, 3 and 5 continue to the main screen, which is the
     * opposite of onResult's handling of 1.
     */
    override fun onResultWithData(reqCode: Int, data: Intent?) {
        when (reqCode) {
            5, 3, 2 -> proceedToMain()

            // "Cancel" on the low-memory warning (negative button)
            1 -> finish()
        }
    }

    /**
     * Only id 5 ends the activity on dismissal; dismissing any other dialog leaves the screen
     * open.
     */
    override fun onDismissed(callbackId: Int) {
        when (callbackId) {
            5 -> finish()
        }
    }


    /**
     * A folder has been selected - continue...
     *
     * @param cacheRoot the selected folder
     */
    override fun folderSelected(cacheRoot: File) {
        // Stores the chosen folder's absolute path and marks it as picked from the list, then
        // resumes startup so the view model emits a new state.
        val pm = PreferenceManager.getDefaultSharedPreferences(this)
        pm.edit {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        viewModel.continueStartup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val pm = getDefaultPreferences()

        // Phones are always forced to light mode and tablets follow the theme preference; this
        // runs before super.onCreate so the activity is created with that mode.
        if (!ThemeHelper.isTabletMode(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            ThemeHelper.applyThemePreference(pm)
        }
        super.onCreate(savedInstanceState)
        Logger.init(applicationContext)

        // The start steps MapAppStartActivity has: the defaults of every preference file (kept
        // where already set; readAgain, or only the first file's defaults are ever written) and
        // the app's own locale setting.
        for (prefsXml in intArrayOf(R.xml.prefs1, R.xml.prefs_data_handling, R.xml.prefs_map_source,
                R.xml.prefs_track_recorder, R.xml.prefs_info_panels, R.xml.prefs_map_opts, R.xml.prefs_tracking,
                R.xml.prefs_units, R.xml.prefs_mnt, R.xml.prefs_font_size, R.xml.prefs_routing, R.xml.prefs_gps)) {
            PreferenceManager.setDefaultValues(this, prefsXml, true)
        }
        // The locale changes only when a stored value exists, is not "default" and differs from
        // the current locale.
        if (NetworkChecker.isCustomLocaleSupported()) {
            val localeVal = pm.getString("cb_custom_locale", null)
            if (localeVal != null && "default" != localeVal && NetworkChecker.getLocale(baseContext) != localeVal) {
                NetworkChecker.setLocale(baseContext, localeVal)
            }
        }

        // Taken from the launching intent and later passed on as "recovery_mode" by
        // launchMainActivity.
        viewModel.setRecoveryMode(intent.getBooleanExtra("recovery_mode", false))

        setContentView(R.layout.small_v2)
        // Starting at 1 out of 10 keeps the bar from looking empty before the first progress value
        // arrives.
        prgBar = findViewById<ProgressBar>(R.id.pb).apply {
            max = 10
            progress = 1
        }
        prgStatusTV = findViewById<TextView>(R.id.tv1)

        viewModel.progress.observe(this) { value ->
            prgBar.progress = value
        }
        viewModel.status.observe(this) { text ->
            prgStatusTV.text = text
        }
        // LiveData hands its latest value to each new observer, so after recreation handleState
        // runs again with the current state.
        viewModel.state.observe(this) { state ->
            handleState(state)
        }

        // Skipped on recreation, so the license check, first-start init and start counter run once
        // per fresh start.
        if (savedInstanceState == null) {
            // A missing "lic.accepted" defaults to false, which counts as a first start.
            viewModel.setFirstStart(!pm.getBoolean("lic.accepted", false))
            if (viewModel.isFirstStart) {
                val fm = supportFragmentManager
                val licenseDialog = LicenseDialog()
                // The resource flag decides whether ServiceLocator's first-start init runs before
                // the license is shown.
                if (resources.getBoolean(R.bool.init_on_first_start)) {
                    val appCtx = applicationContext
                    ServiceLocator.getInstance(appCtx).initFirstStart(appCtx)
                }
                // continueStartup is not called on this path; in this file it is reached through
                // folderSelected.
                fm.beginTransaction()
                    .add(R.id.container, licenseDialog, "lic").commit()
            } else {
                viewModel.continueStartup()
            }

            // The start counter the map screen reads ("app_sc"), one more on every fresh start.
            pm.edit { putInt("app_sc", pm.getInt("app_sc", 0) + 1) }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // A denial ends the activity for any request code; an interrupted request delivers empty
        // results and counts as a denial (as in MapAppStartActivity).
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }

        when (requestCode) {
            17 -> {
                // This is the dialog shown by showCacheRootDialog under "dlg.cache_root"; if no
                // fragment has that tag, nothing happens.
                supportFragmentManager.findFragmentByTag("dlg.cache_root")?.let { fragment ->
                    (fragment as CacheRootSelectionDialogFragment).selectPendingItem()
                }
            }
        }
    }
}
