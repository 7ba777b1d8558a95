/*
 * Hosts WaypointListFragment in the content root. The fragment is added only on first creation, so
 * recreation keeps the restored instance. Menu item 345 flips the app-wide default night mode,
 * based on the current configuration's uiMode.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatDelegate

class WaypointItemsViewFragmentActivity : BaseActivity() {

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK; only UI_MODE_NIGHT_YES counts as night, so an
     * undefined mode is treated as day.
     */
    private fun isNightMode(ctx: Context): Boolean {
        val nightModeFlags =
            ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Sets the mode opposite to the current one: a night configuration switches to MODE_NIGHT_NO,
     * and anything else to MODE_NIGHT_YES.
     */
    private fun applyNightMode(ctx: Context) {
        // toggle between day and night mode
        if (isNightMode(ctx))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, WaypointListFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Consumes item 345 by returning true; all other items go to the base class.
            345 -> {
                applyNightMode(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
