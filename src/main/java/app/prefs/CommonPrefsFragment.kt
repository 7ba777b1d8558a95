/*
 * Builds the common settings screen from its XML resource and fills in the summaries of its items.
 */
package app.prefs

import android.os.Bundle
import com.miberen.mapapp.PrefResources

class CommonPrefsFragment : SummaryPreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefResources.commonPrefs)
        updateSummaries(preferenceScreen)
    }
}
