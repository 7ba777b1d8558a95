/*
 * Shows location provider settings and appends the settings screen of whichever provider is stored
 * under location_provider_typeid. The provider block is rebuilt on create and whenever that key
 * changes, and the previous block is removed before the new one is added. Tapping a nested screen
 * opens a new instance of this fragment with that screen's key as its root.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.preference.PreferenceScreen
import app.geo.Logger
import com.miberen.mapapp.R
import com.miberen.mapapp.ServiceLocator

class LocationProviderPrefsFragment : SummaryPreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.locationProviderPrefs)

        updateLocationProviderPrefs()
        updateSummaries(preferenceScreen)
        // Opened for the provider's own screen (onNavigateToScreen): that screen is shown alone.
        rootKey?.let { preferenceScreen = findPreference(it) }
    }

    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        // The screen key is passed as ARG_PREFERENCE_ROOT and comes back as rootKey in
        // onCreatePreferences.
        val f = LocationProviderPrefsFragment().apply { arguments = bundleOf(ARG_PREFERENCE_ROOT to preferenceScreen.key) }
        parentFragmentManager.beginTransaction().replace(id, f).addToBackStack(null).commit()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        preferences ?: return
        key ?: return

        super.onSharedPreferenceChanged(preferences, key)

        if (key == "location_provider_typeid") updateLocationProviderPrefs()
    }

    private fun updateLocationProviderPrefs() {
        try {
            val ctx = requireContext()
            val sp = preferenceManager.sharedPreferences

            findPreference<PreferenceScreen>("ps_loc_provider_settings")?.also {
                preferenceScreen.removePreference(it)
            }

            // Falls back to ALocationProviderALM both when no value is stored and when the
            // preferences are missing.
            val id = sp?.getString("location_provider_typeid", "ALocationProviderALM")
                    ?: "ALocationProviderALM"

            val sl = ServiceLocator.getInstance(ctx)
            val bridge = sl.bridge
            val provider = bridge.getProvider(ctx, id)

            val info = provider?.getInfo()
            info?.also { lpi ->
                lpi.onSelected(ctx)
                val prefXml = lpi.getTitleResId()
                // -1 means the provider has no settings XML; then nothing is added and no summary
                // or icon is set.
                if (prefXml != -1) {
                    addPreferencesFromResource(prefXml)

                    val prefPS = findPreference<PreferenceScreen>("ps_loc_provider_settings")

                    val summary = lpi.getSummary(ctx)
                    if (summary != null && prefPS != null) {
                        prefPS.summary = summary
                    }
                    val nIconResId = lpi.getIconResId(ctx)
                    if (nIconResId != -1 && prefPS != null) {
                        prefPS.icon = ContextCompat.getDrawable(ctx, nIconResId)
                    }
                }
            }

        } catch (e: Exception) {
            // Any failure, such as requireContext on a detached fragment or an error from the
            // provider, is only logged, and the screen is left without the provider block.
            Logger.logError(e)
        }
    }
}
