/*
 * Shows the app's preference screen, then fills in each preference summary through the base
 * fragment.
 */
package location

import android.os.Bundle
import app.prefs.SummaryPreferenceFragment
import com.miberen.mapapp.R

class SettingsFragment : SummaryPreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        updateSummaries(preferenceScreen)
    }
}
