/*
 * Shows the data protection settings: the personalized ads summary follows the stored switch, and
 * the search data entry shows how many entries the search manager holds. The count is read on the
 * IO dispatcher and written on the main thread, but only while the fragment is still added. The
 * fragment listens for preference changes only between onResume and onPause. A change of
 * personalized_ads refreshes both summaries.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.R
import com.miberen.mapapp.R.plurals as MessageResourceIds
import com.miberen.mapapp.PrefUtils
import com.miberen.mapapp.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.MiberenSearchManager

class DataProtectionPrefsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read from the hasAds boolean resource. When it is false, the personalized ads item is passed
     * to PrefUtils.hookPreference and its summary is never set here.
     */
    private var adsConsentRequired = true
    private var personalizedAdsPref: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.dataProtectionPrefs)
        adsConsentRequired = resources.getBoolean(R.bool.hasAds)

        if (!adsConsentRequired) PrefUtils(requireContext()).hookPreference(this, "pkey_dataprotection", "personalized_ads")

        personalizedAdsPref = preferenceManager.findPreference("personalized_ads")
        refreshSummaries(preferenceManager.sharedPreferences)
    }

    private fun refreshSummaries(preferences: SharedPreferences?) {
        preferences ?: return
        if (adsConsentRequired) {
            val adsEnabled = preferences.getBoolean("personalized_ads", false)
            val nResId = if (adsEnabled) R.string.personalizedAdsOn else R.string.personalizedAdsOff
            personalizedAdsPref?.summary = getString(nResId)
        }

        context?.let { ctx ->
            CoroutineScope(Dispatchers.Main).launch {
                val count = withContext(Dispatchers.IO) {
                    MiberenSearchManager.getInstance(ctx).count()
                }
                // The count can arrive after the fragment has been detached, when resources and
                // getString would fail, so the update is dropped.
                if (!isAdded) return@launch
                // The plural form is chosen by count: a count of 1 picks the singular text, and
                // the same count is inserted as the number.
                val countStr = resources.getQuantityString(MessageResourceIds.entryCount, count, count)
                findPreference<PreferenceScreen>("ps_cat_dataprotection_search")?.summary = getString(R.string.searchDataSummary, countStr)
            }
        }
    }


    override fun onPause() {
        super.onPause()

        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {

        preferences ?: return
        key ?: return

        when (key) {
            "personalized_ads" -> {
                val ctx = requireContext()
                ServiceLocator.getInstance(ctx).getSettingsProvider(ctx)
                preferences.getBoolean(key, false)
                refreshSummaries(preferences)
            }
        }
    }
}
