package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.miberen.mapapp.BaseToolbarActivity

/**
 * Base of the settings activities: shows the given preference fragment as the whole content,
 * tagged "pref_frag" so subclasses can look it up.
 */
abstract class BaseSensorView(private val fragment: Fragment) : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, "pref_frag")
                .commit()
        }
    }
}
