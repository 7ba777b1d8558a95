/*
 * Map activity that sets up its map views only when the ad manager reports it is ready. Its menu
 * and key handlers defer to BaseMapActivity.
 */
package com.miberen.mapapp

import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout

/**
 * Map activity for soviet military maps.
 */
open class SovietMilitaryMapsActivity : BaseMapActivity() {

    companion object {}

    override fun initContentView(main: RelativeLayout) {
        // When the ad manager is not ready, no map views are created here.
        if (adManager.isReady()) {
            initMapViews()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
