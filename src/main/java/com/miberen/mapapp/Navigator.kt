package com.miberen.mapapp

import androidx.fragment.app.FragmentActivity

/**
 * Steps back within a screen: closes the page (e.g. a dialog) put on top of its content.
 */
object Navigator {
    fun navigateUp(act: FragmentActivity) {
        act.supportFragmentManager.popBackStack()
    }
}
