package com.miberen.mapapp

import android.os.Bundle
import androidx.preference.PreferenceManager
import app.geo.ThemeHelper

/** A screen that shows one fragment, the one [createFragment] provides, as its content. */
abstract class BaseFragmentActivity : BaseToolbarActivity() {

    abstract fun createFragment(): FragmentProvider<*>

    /** Applies the day/night setting; to be called before onCreate, which builds the screen with it. */
    fun prepareLayout() {
        ThemeHelper.applyThemePreference(PreferenceManager.getDefaultSharedPreferences(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the fragment manager has restored the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, createFragment().getFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
