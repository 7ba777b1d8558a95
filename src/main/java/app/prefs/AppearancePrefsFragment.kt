/*
 * Builds the appearance settings screen from its XML and fills in the summaries. It then removes
 * items that do not apply: the custom locale list when the network checker reports no network, and
 * the whole group holding the theme list outside tablet mode. The base class handles each change
 * first, then PrefUtils handles it with the hosting activity.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.NetworkChecker
import app.geo.ThemeHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefUtils

class AppearancePrefsFragment : SummaryPreferenceFragment() {

    private lateinit var prefUtils: PrefUtils

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.appearancePrefs)
        updateSummaries(preferenceScreen)

        // Set after the screen is built; onSharedPreferenceChanged reads this lateinit field and
        // would throw if it were not yet set.
        prefUtils = PrefUtils(requireActivity())

        if (!NetworkChecker.instance.isAvailable) {
            findPreference<ListPreference>("cb_custom_locale")?.apply {
                preferenceScreen.removePreference(this)
            }
        }

        if (!ThemeHelper.isTabletMode(requireContext())) {
            // Removes the parent container of the theme list together with everything in it, not
            // just the list.
            findPreference<ListPreference>("app_theme")?.parent?.let { pc ->
                preferenceScreen.removePreference(pc)
            }
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        preferences ?: return
        key ?: return

        super.onSharedPreferenceChanged(preferences, key)

        prefUtils.onPrefChanged(requireActivity(), key)
    }
}
