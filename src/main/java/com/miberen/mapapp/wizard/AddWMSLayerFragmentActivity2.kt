/*
 * Hosts an AddWMSLayerFragment2, tagged fragWMS so recreation finds the existing instance. Any
 * link clicked in an AlertWebViewDialogFragment is passed to it as the server URL to load. The
 * screen orientation stays locked from a passed permission check with code 8 until onDestroy; if
 * the check fails, the activity finishes. Up navigation first asks the fragment to go back a page
 * and leaves the activity only when that returns false.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.MapAppSpecificsLoader
import app.dialogs.AlertWebViewDialogFragment
import app.geo.ScreenHelper
import app.layer.create.AddWMSLayerFragment2

/**
 * Activity to add a WMS source.
 */

class AddWMSLayerFragmentActivity2 : BaseToolbarActivity(), AlertWebViewDialogFragment.WebViewClickListener {

    private lateinit var fragment: AddWMSLayerFragment2
    private var orientationLocked: Boolean = false

    override fun onLinkClicked(url: String) {
        fragment.loadServerUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        if (savedInstanceState == null) {
            val f = AddWMSLayerFragment2()
            fm.beginTransaction().add(android.R.id.content, f, "fragWMS").commit()
            this.fragment = f
        } else {
            this.fragment = fm.findFragmentByTag("fragWMS") as AddWMSLayerFragment2
        }

        val downloader = MapAppSpecificsLoader.getInstance(this).createDownloader(application)
        if (downloader.ensurePermissions(this, 8)) {
            ScreenHelper.applyOrientation(this, true)
            orientationLocked = true
        } else
            finish()

    }

    override fun onDestroy() {
        if (orientationLocked)
            ScreenHelper.applyOrientation(this, false)

        super.onDestroy()
    }

    override fun navigateUp() {
        if (!fragment.goToPreviousPage()) {
            super.navigateUp()
        }
    }

    companion object {
    }
}
