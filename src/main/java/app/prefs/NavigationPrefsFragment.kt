/*
 * Builds the navigation settings screen and, on top of the base summary handling, updates the
 * summary of the guided navigation switch when it changes.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import app.geo.Logger
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefResources

class NavigationPrefsFragment : SummaryPreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefResources.navigationPrefs)
        updateSummaries(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        preferences ?: return
        key ?: return

        super.onSharedPreferenceChanged(preferences, key)

        when (key) {
            "cb_nav_guided_navigation" -> {
                val b = preferences.getBoolean(key, false)
                try {
                    val p = findPreference<Preference>(key)
                    if (p != null) {
                        // When the switch is on, the summary is cleared; when it is off, it shows
                        // the disabled notice. This runs only on change, so at creation the
                        // summary is whatever updateSummaries set.
                        p.summary = if (b) "" else getString(R.string.navGuidedDisabled)
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }
    }
}
