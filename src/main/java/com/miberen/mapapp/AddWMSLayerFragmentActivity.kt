/*
 * Hosts an AddWMSLayerFragment2 and passes it URLs chosen in a UrlDialog, which reports back
 * through onUrlSelected. The fragment is added with a tag on first creation and found by that tag
 * after recreation, so fragment is set by the end of onCreate. Teardown deletes the fragment's
 * temporary file, if there is one, and turns off keep-screen-on only when onCreate turned it on.
 */
package com.miberen.mapapp

import android.os.Bundle
import com.miberen.mapapp.dlg.UrlDialog
import app.geo.Logger as ErrorLogger
import app.geo.FileUtils
import com.miberen.mapapp.util.ScreenUtils
import app.layer.create.AddWMSLayerFragment2

class AddWMSLayerFragmentActivity : BaseToolbarActivity(), UrlDialog.UrlListener {
    private var fragment: AddWMSLayerFragment2? = null
    private var permissionGranted = false

    override fun onUrlSelected(url: String) {
        fragment!!.setUrl(url)
        Navigator.navigateUp(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            fragment = AddWMSLayerFragment2()
            val fm = supportFragmentManager
            fm.beginTransaction().add(android.R.id.content, fragment!!, TAG).commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag(TAG) as AddWMSLayerFragment2
        }

        if (PermissionManager.getInstance(this).getPermissionChecker(this).hasPermission(this, 8)) {
            ScreenUtils.ScreenKeeper.keepScreenOn(this, true)
            permissionGranted = true
        } else {
            finish()
        }

    }

    override fun onDestroy() {
        try {
            // When tempFile() returns null, nothing is deleted. An IOException from the deletion
            // is only logged, so the screen flag is still cleared and super.onDestroy still runs.
            fragment!!.tempFile()?.also { FileUtils.deleteRecursive(it) }
        } catch (e: java.io.IOException) {
            ErrorLogger.log(e)
        }

        if (permissionGranted) ScreenUtils.ScreenKeeper.keepScreenOn(this, false)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "tag"
    }
}
