/*
 * Builds the track settings screen from its XML resource and fills in the summaries of its items.
 */
package app.prefs

import android.os.Bundle
import com.miberen.mapapp.PrefResources

class TrackPrefsFragment : SummaryPreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefResources.trackPrefs)
        updateSummaries(preferenceScreen)
    }
}
