/*
 * Shows an OnlineLayerFragment full-screen and finishes when the fragment saves its layer. The
 * permission check in onCreate either keeps the screen on or finishes the activity at once. When
 * it keeps the screen on, it records that in permissionGranted so that onDestroy can undo it.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.util.ScreenUtils
import app.layer.create.OnlineLayerFragment

class AddTiledOnlineLayerFragmentActivity : SingleFragmentActivity() {

    private lateinit var frg: OnlineLayerFragment
    private var permissionGranted = false

    override fun finishIfSaved() {
        // saveLayer's result decides the outcome: true closes the activity, and false leaves it
        // open and shows an error toast.
        if (frg.saveLayer()) {
            finish()
        } else {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        if (savedInstanceState == null) {
            frg = OnlineLayerFragment()
            fm.beginTransaction().add(android.R.id.content, frg).commit()
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // found by container id rather than added a second time.
            frg = fm.findFragmentById(android.R.id.content) as OnlineLayerFragment
        }

        if (PermissionManager.getInstance(this).getPermissionChecker(this).hasPermission(this, 1)) {
            ScreenUtils.ScreenKeeper.keepScreenOn(this, true)
            permissionGranted = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (permissionGranted) ScreenUtils.ScreenKeeper.keepScreenOn(this, false)

        super.onDestroy()
    }
}
