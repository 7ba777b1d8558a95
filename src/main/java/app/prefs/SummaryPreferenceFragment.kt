package app.prefs

import android.content.SharedPreferences
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup

/**
 * Preference screen whose list and text preferences show their current value as summary, kept
 * up to date while the screen is resumed.
 */
abstract class SummaryPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        key ?: return
        findPreference<Preference>(key)?.let { updateSummary(it) }
    }

    /**
     * Sets the summaries of all preferences in [group] and its subgroups.
     */
    fun updateSummaries(group: PreferenceGroup?) {
        group ?: return
        for (i in 0 until group.preferenceCount) {
            val pref = group.getPreference(i)
            if (pref is PreferenceGroup) {
                updateSummaries(pref)
            } else {
                updateSummary(pref)
            }
        }
    }

    private fun updateSummary(pref: Preference) {
        // A preference with its own summary provider must not be given a summary.
        if (pref.summaryProvider != null) return
        when (pref) {
            is ListPreference -> pref.summary = pref.entry
            is EditTextPreference -> pref.summary = pref.text
        }
    }
}
