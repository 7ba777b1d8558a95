/*
 * Hosts an AddMBTilesLayerFragment that receives this activity's intent extras; it is created on
 * first start and found again by the tag frag after recreation. The downloader's ensurePermissions
 * check with code 2048 decides the rest. On success the screen orientation stays locked until
 * onDestroy releases it; otherwise a short notice is shown and the activity finishes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R
import app.geo.ScreenHelper
import app.layer.create.AddMBTilesLayerFragment

/**
 * Activity to create MBTiles layers.
 */
class AddMBTilesLayerFragmentActivity : BaseToolbarActivity() {

    private lateinit var fragment: AddMBTilesLayerFragment
    /**
     * Set only once the orientation is locked, so onDestroy releases only a lock this instance
     * applied.
     */
    private var orientationLocked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager

        if (savedInstanceState == null) {
            fragment = AddMBTilesLayerFragment().apply { arguments = intent.extras }
            fm.beginTransaction().add(android.R.id.content, fragment, "frag").commit()
        } else {
            fragment = fm.findFragmentByTag("frag") as AddMBTilesLayerFragment
        }

        val downloader = MapAppSpecificsLoader.getInstance(this).createDownloader(application)
        if (downloader.ensurePermissions(this, 2048)) {
            ScreenHelper.applyOrientation(this, true)
            orientationLocked = true
        } else {
            Toast.makeText(this, R.string.featureNotAvailable, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        if (orientationLocked)
            ScreenHelper.applyOrientation(this, false)

        super.onDestroy()
    }

    companion object {
    }
}
