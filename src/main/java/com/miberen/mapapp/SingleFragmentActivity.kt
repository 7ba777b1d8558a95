package com.miberen.mapapp

import android.view.Menu
import android.view.MenuItem

/**
 * Hosts one form fragment; its save item asks the host to save and close.
 */
abstract class SingleFragmentActivity : BaseToolbarActivity() {

    /** Saves the form and finishes when that worked. */
    abstract fun finishIfSaved()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            finishIfSaved()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
