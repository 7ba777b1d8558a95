package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialogs.EditWaypointDialog
import model.Waypoint

/**
 * Shows the waypoint dialog for the stored waypoint of extra "wpId", or for the new waypoint of
 * extra "wp", and closes once the dialog is gone.
 */
open class EditWaypointActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is EditWaypointDialog && !isChangingConfigurations) finish()
            }
        }, false)
        // After a recreation the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            val args = Bundle()
            if (intent.hasExtra("wp")) {
                args.putParcelable("wp_parc", intent.getParcelableExtra<Waypoint>("wp"))
            } else {
                args.putLong("wpId", intent.getLongExtra("wpId", -1L))
            }
            EditWaypointDialog().apply { arguments = args }.show(supportFragmentManager, "edit_wp")
        }
    }
}
