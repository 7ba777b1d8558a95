package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.NavActivity
import app.geo.ScreenHelper
import app.layer.create.OnlineLayerFragment
import com.miberen.mapapp.R

/**
 * Activity to add tiled online map layers.
 */
class AddTiledOnlineLayerFragmentActivity : NavActivity() {

    private lateinit var fragment: OnlineLayerFragment
    private var orientationLocked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        // Without a tag, the restored fragment is found by its container id.
        if (savedInstanceState == null) {
            fragment = OnlineLayerFragment()
            fm.beginTransaction().add(android.R.id.content, fragment).commit()
        } else {
            fragment = fm.findFragmentById(android.R.id.content) as OnlineLayerFragment
        }

        val downloader = MapAppSpecificsLoader.getInstance(this).createDownloader(application)
        // Without the permissions the activity closes without any message.
        if (downloader.ensurePermissions(this, 1)) {
            ScreenHelper.applyOrientation(this, true)
            orientationLocked = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Unlocks only what onCreate locked.
        if (orientationLocked)
            ScreenHelper.applyOrientation(this, false)

        super.onDestroy()
    }

    /**
     * Saves the new layer and closes the activity on success.
     */
    override fun onSubmit() {
        // On failure the activity stays open so the input can be corrected.
        if (fragment.saveLayer()) {
            finish()
        } else
            Toast.makeText(this, R.string.saveLayerFailed, Toast.LENGTH_SHORT).show()

    }

    /**
     * The layer passed its test: the menu is rebuilt so its save item (shown only then) appears.
     */
    fun onTestSucceeded() {
        invalidateOptionsMenu()
    }
}
