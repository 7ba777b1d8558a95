package com.miberen.mapapp

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialogs.CacheRootSelectionDialogFragment
import java.io.File

/**
 * Lets the user pick the cache root (start screen "show more options", system check) and then goes
 * back through the app's launching point, which checks the new root.
 */
class CacheRootSelectionActivity : FragmentActivity(), CacheRootSelectionDialogFragment.FolderSelectListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            CacheRootSelectionDialogFragment().show(supportFragmentManager, "dlg.cache_root")
        }
    }

    /**
     * Stored under the same keys as the start screen's own selection.
     */
    override fun folderSelected(file: File) {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("sdcard.cache.root", file.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        startActivity(Intent(this, ServiceLocator.getInstance(this).startActivityClass))
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 17 is the request code of the selection dialog's write-storage request.
        if (requestCode == 17 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            (supportFragmentManager.findFragmentByTag("dlg.cache_root") as? CacheRootSelectionDialogFragment)
                ?.selectPendingItem()
        }
    }
}
