package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialogs.EditWaypointDialog

/**
 * Shows the [EditWaypointDialog] for the waypoint given as "wpId" (the intent extras are the
 * dialog's arguments) and closes once the dialog is gone.
 */
class EditWaypointActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is EditWaypointDialog && !isChangingConfigurations) {
                    finish()
                }
            }
        }, false)
        if (savedInstanceState == null) {
            EditWaypointDialog().apply { arguments = intent.extras }.show(supportFragmentManager, "edit_wp")
        }
    }
}
