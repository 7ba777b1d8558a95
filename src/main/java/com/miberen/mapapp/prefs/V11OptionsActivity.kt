/*
 * Lets the user change app settings through a MainPrefsFragment and adds menu items for a system
 * check, the app's system settings, cache folder browsing, thumbnail deletion and a settings
 * reset, plus a storage permission request on Android 6 and up while that permission is missing. A
 * new cache root is chosen in a chain of steps. startFolderBrowse opens a folder picker with
 * request code 22, and onActivityResult turns the returned URI into a File held in
 * pendingCacheRoot. A confirm dialog follows, and its action 23 leads through onResult to
 * applyCacheRoot, which stores the path and shows a restart dialog with action 24 that restarts
 * the process. folderSelected enters the same chain from the cache root selection dialog.
 */
package com.miberen.mapapp.prefs

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.dialogs.AlertDialogFragment
import app.dialogs.CacheDirDialogFragment
import app.dialogs.CacheRootSelectionDialogFragment
import app.dialogs.ConfirmDialogFragment
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PermissionHelper
import app.geo.PhotoHelper
import app.prefs.MainPrefsFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefDefaults
import com.miberen.mapapp.PrefUtils
import com.miberen.mapapp.SystemCheckActivity
import com.miberen.mapapp.UnitConverter
import com.miberen.mapapp.util.FileBrowseActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import java.net.URI
import java.net.URISyntaxException

/**
 * The options activity. Shows the application settings.
 *
 */
class V11OptionsActivity : BaseSensorView(MainPrefsFragment()), CacheRootSelectionDialogFragment.FolderSelectListener, AlertDialogFragment.Callback {

    /**
     * Set by folderSelected or by the folder picker result before the confirm dialog is shown;
     * applyCacheRoot reads it, so it must be set before request id 23 arrives.
     */
    private var pendingCacheRoot: File? = null

    private lateinit var systemCheckHelper: PrefUtils

    /**
     * Looks the fragment up by the tag "pref_frag" on every access; the cast requires a
     * MainPrefsFragment to be attached under that tag.
     */
    private val fragmentPreferences: SharedPreferences?
        get() {
            val tag = "pref_frag"
            return (supportFragmentManager.findFragmentByTag(tag) as MainPrefsFragment).sharedPrefs
        }

    /**
     * When the preferences are null nothing is written, but the toast and the restart dialog still
     * appear.
     */
    private fun applyCacheRoot() {
        val prefs = fragmentPreferences
        prefs?.edit()?.putString("sdcard.cache.root", pendingCacheRoot!!.absolutePath)?.apply()
        Toast.makeText(this, pendingCacheRoot!!.absolutePath, Toast.LENGTH_SHORT).show()
        showRestartDialog()
    }

    /**
     * Any dialog already shown under "dlg" is removed first, so at most one of these dialogs is
     * shown at a time.
     */
    private fun showDialog(f: DialogFragment) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        val prev = fm.findFragmentByTag("dlg")
        if (prev != null) ft.remove(prev).commit()

        f.show(fm, "dlg")
    }

    /**
     * The message is only set while pendingCacheRoot is non-null; action 23 is the id that
     * onResult and onActivityResult map to applyCacheRoot.
     */
    private fun showCacheRootConfirm() {
        val d = ConfirmDialogFragment()
        val args = Bundle()
        pendingCacheRoot?.let {
            args.putString("msg", getString(R.string.msgConfirmCacheRoot, it.absolutePath))
        }
        args.putString("bt.pos.txt", getString(R.string.btnApply))
        args.putInt("action", 23)
        d.arguments = args
        showDialog(d)
    }

    /**
     * 23 stores the pending root, 24 restarts the whole process through ProcessPhoenix, and 124,
     * the action of the unusable-folder dialog, goes straight to the restart dialog without
     * storing a path.
     */
    override fun onResult(requestId: Int, data: Intent?) {
        when (requestId) {
            23 -> applyCacheRoot()
            24 -> ProcessPhoenix.triggerRebirth(this)
            124 -> showRestartDialog()
        }
    }

    override fun onResultWithData(requestId: Int, data: Intent?) {
        // no-op
    }

    override fun onDismissed(requestId: Int) {
        // no-op
    }

    /**
     * Unlike the picker result in onActivityResult, this path shows the confirm dialog without
     * checking FileUtils.isUsableDir.
     */
    override fun folderSelected(cacheRoot: File) {
        pendingCacheRoot = cacheRoot
        showCacheRootConfirm()
    }

    override fun onNeutralClick(requestId: Int) {
        // no-op
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored, so pendingCacheRoot keeps whatever value it had.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            // Result of startFolderBrowse: the returned Uri is parsed as a java.net.URI and turned
            // into a File; a string with invalid URI syntax is only logged.
            22 -> {
                val ui = data?.data ?: return
                try {
                    val uri = URI(ui.toString())
                    val newRoot = File(uri)
                    pendingCacheRoot = newRoot
                    // A usable folder goes on to the confirm dialog; any other folder gets
                    // CacheDirDialogFragment with its path and action 124.
                    if (FileUtils.isUsableDir(newRoot)) {
                        showCacheRootConfirm()
                    } else {
                        val d = CacheDirDialogFragment()
                        val args = Bundle()
                        args.putString("path", newRoot.absolutePath)
                        args.putInt("action", 124)
                        d.arguments = args

                        // A fragment under "dialog", the tag showCacheRootChooser also uses, is
                        // removed in the same transaction that shows the new dialog.
                        val ft = supportFragmentManager.beginTransaction()
                        val prev = supportFragmentManager.findFragmentByTag("dialog")
                        prev?.also { ft.remove(it) }
                        d.show(ft, "dialog")
                    }
                } catch (ex: URISyntaxException) {
                    Logger.logException(ex)
                }

            }
            // The same ids as in onResult are also accepted as activity results.
            23 -> applyCacheRoot()
            24 -> ProcessPhoenix.triggerRebirth(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        systemCheckHelper = PrefUtils(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Items with ids 1, 4, 5, 6, 7 and 8 are handled in onOptionsItemSelected; item 5 gets its
        // icon in onPrepareOptionsMenu.
        menu.add(0, 5, 0, R.string.systemCheck).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 6, 0, R.string.appSettings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 4, 0, R.string.menu_browse_cache_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 8, 0, R.string.menu_delete_thumbnails).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 1, 0, R.string.menu_reset_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // The menu is rebuilt on every onResume, so this check runs again each time and the item
        // goes away once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                menu.add(0, 7, 0, "Request write external storage permission")
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Clearing must come first: setDefaultValues only fills keys that have no value, so
            // without the clear the old values would stay. PrefDefaults then applies its own
            // defaults on top.
            1 -> {
                val prefs = fragmentPreferences
                prefs?.edit()?.clear()?.apply()
                PreferenceManager.setDefaultValues(this, R.xml.mainPreferences, true)
                prefs?.also { PrefDefaults.getInstance(this).applyDefaults(this, it, true) }
                // The shown screens are built anew, so they show the defaults.
                recreate()
                true
            }
            4 -> {
                startFolderBrowse(UnitConverter.getCacheRootDir(this).absolutePath)
                true
            }
            5 -> {
                val i = Intent(this, SystemCheckActivity::class.java)
                startActivity(i)
                true
            }
            6 -> {
                PermissionHelper.openAppSettings(this)
                true
            }
            7 -> {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 7)
                true
            }
            8 -> {
                // listFiles gives null when the folder is missing or unreadable, which yields a
                // count of 0. The toast counts the files listed, whatever delete returns.
                val arr = PhotoHelper.getThumbsDir(this).listFiles() ?: emptyArray()
                for (f in arr) f.delete()
                Toast.makeText(this, "${arr.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Reads the default shared preferences, not fragmentPreferences; with no
        // "all_syschecks_passed" value stored, item 5 shows the warning icon.
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val allChecksPassed = prefs.getBoolean("all_syschecks_passed", false)
        menu.findItem(5)?.setIcon(if (allChecksPassed) R.drawable.checkOk else R.drawable.checkWarning)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; code 7 is the one passed by menu item 7.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                7 -> {
                    Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the menu so the system check icon and the permission item reflect any changes
        // made while the activity was in the background.
        invalidateOptionsMenu()
    }

    /**
     * Shows a dialog to select the cache root directory.
     */
    fun showCacheRootChooser() {
        // The activity implements FolderSelectListener, and its folderSelected starts the confirm
        // step.
        val dlg = CacheRootSelectionDialogFragment()
        val args = Bundle()
        args.putBoolean("cancel", true)
        args.putBoolean("show_no_automatic", true)
        args.putBoolean("allow_select_current", false)
        dlg.arguments = args
        dlg.show(supportFragmentManager, "dialog")
    }

    fun showRestartDialog() {
        val restartDialog = ConfirmDialogFragment()
        val args2 = Bundle()
        args2.putString("msg", getString(R.string.msgRestartRequired))
        args2.putString("bt.pos.txt", getString(R.string.btnRestart))
        args2.putString("bt.neg.txt", getString(R.string.btnCancel))
        // Action 24 is the id that onResult maps to a process restart.
        args2.putInt("action", 24)
        restartDialog.arguments = args2
        showDialog(restartDialog)
    }

    @Suppress("SameParameterValue")
    fun startFolderBrowse(currentCachePath: String) {
        val intent = Intent(this, FileBrowseActivity::class.java)
        intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        intent.putExtra("start.dir", currentCachePath)
        intent.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.selectFolder))
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.hintSelectFolder))
        // Request code 22 routes the picked folder to the first case in onActivityResult.
        startActivityForResult(intent, 22)
    }

}
