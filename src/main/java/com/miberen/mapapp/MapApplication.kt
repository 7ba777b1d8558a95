package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.geo.FileUtils
import app.geo.Logger
import app.geo.ThemeHelper
import java.io.File

/**
 * The App's application object.
 *
 */
open class MapApplication : Application(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Open a local file and try to figure out what to do with it.
     *
     * @param ctx The context.
     * @param fileUri The file to open.
     */
    private fun openLocalFile(ctx: Context, fileUri: Uri) {
        // A null path is logged and the download is otherwise ignored.
        val localFileName = FileUtils.getLocalPath(ctx, fileUri)
        Logger.i("localFileName: $localFileName")
        if (localFileName != null) {
            val f = File(localFileName)
            // A path that no longer exists is skipped silently.
            if (f.exists()) {
                val i = Intent(ctx, AddLocalRenderedMapActivity::class.java)
                i.putExtra(
                    "tc_classname",
                    @Suppress("SpellCheckingInspection") "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo"
                )
                i.putExtra(INTENT_EXTRA_FILENAME, f.absolutePath)
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.startActivity(i)
            }
        } else Logger.d("Unable to get the local path!!!")
    }

    /**
     * Handles an intent signaling that a download has completed.
     *
     * @param intent The intent.
     * @return `true` if the intent was handled.
     */
    protected open fun handleDownloadIntent(intent: Intent): Boolean {
        // Missing extras or any content type other than "mapsforge" yield false.
        return intent.extras?.run {
            when (getString("contentTypeId")) {
                "mapsforge" -> {
                    openLocalFile(this@MapApplication, Uri.parse(getString("uriString")))
                    true
                }

                else -> false
            }
        } ?: false
    }

    private inner class DownloadReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Failed downloads are ignored, and the handled flag is not used.
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> handleDownloadIntent(intent)
                "ADOWNLOAD_FAILED" -> {}
            }
        }
    }

    /**
     * Set the default night mode.
     */
    override fun onCreate() {
        super.onCreate()

        val ctx = applicationContext

        // The preference listener exists only in tablet mode. Otherwise night mode stays off and
        // theme changes are never applied.
        if (ThemeHelper.isTabletMode(ctx)) {
            val pm = PreferenceManager.getDefaultSharedPreferences(this)
            ThemeHelper.applyThemePreference(pm)
            // SharedPreferences keeps listeners weakly, so registering the application object
            // keeps the listener alive for the whole process.
            pm.registerOnSharedPreferenceChangeListener(this)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // The style defaults are written once, so the style screens show what the map draws.
        PrefDefaults.getInstance(ctx).applyDefaults(ctx, PreferenceManager.getDefaultSharedPreferences(ctx), false)

        // Register the receiver for download broadcasts.
        val intentFilter = IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
        }

        val downloadReceiver = DownloadReceiver()
        // The receiver is never unregistered, so it lives as long as the process and receives only
        // in-process broadcasts.
        LocalBroadcastManager.getInstance(this@MapApplication)
            .registerReceiver(downloadReceiver, intentFilter)
    }

    /**
     * Handles shared preference changes. Apply the theme as soon as it was selected.
     *
     * @param prefs The shared preferences.
     * @param key The key of the changed preference.
     */
    override fun onSharedPreferenceChanged(
        prefs: SharedPreferences?,
        key: String?
    ) {
        if (key == "app_theme") {
            prefs?.run {
                ThemeHelper.applyThemePreference(this)
            }
        }
    }

    /**
     * Release the service locator when the app is terminated.
     */
    override fun onTerminate() {
        // onTerminate does not run on production devices, so this release cannot be relied on
        // there.
        ServiceLocator.getInstance(applicationContext).onDestroy()

        super.onTerminate()
    }

    companion object {
        /**
         * ID for the intent extra that holds the file path
         */
        const val INTENT_EXTRA_FILENAME = "fpath"
    }
}
