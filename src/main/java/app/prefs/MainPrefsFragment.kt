/*
 * Builds the main settings screen and trims it by configuration. The tablet entry is hooked away
 * without the tablet layout, the rate entry is removed once the app is rated, and the data
 * protection entry is hooked away when isLargeScreen is false. The screen also shows the tile
 * cache root path, with a chooser on tap. It links the coordinate format and reference lists
 * through PrefUtils, which calls back into onListPrefChanged and findPrefByKey. A changed custom
 * locale asks the hosting activity to show a restart dialog.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R.bool as IntIds
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefUtils
import com.miberen.mapapp.prefs.V11OptionsActivity

class MainPrefsFragment : SummaryPreferenceFragment(), PrefUtils.ListPrefListener {

    private lateinit var prefUtils: PrefUtils

    override val sharedPrefs: SharedPreferences?
        get() = preferenceScreen.sharedPreferences

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.mainPrefs)
        updateSummaries(preferenceScreen)

        val ctx = requireContext()
        prefUtils = PrefUtils(ctx)

        if (!resources.getBoolean(IntIds.tabletLayout)) {
            prefUtils.hookPreference(this, "pref_screen_root", "prefs_tablet")
        }

        activity

        // If sharedPrefs is null, the app counts as rated, so the rate entry is removed.
        val appRated = sharedPrefs?.getBoolean("app_rated", false) ?: true
        if (appRated) {
            // The rate entry is removed from the app category under the root screen; if either of
            // them is missing, nothing happens.
            val prefScreen = findPreference<Preference>("prefscreen_app_rate")
            if (prefScreen != null) {
                val scrRoot = findPreference<PreferenceScreen>("pref_screen_root")
                val catRay = scrRoot?.findPreference<PreferenceCategory>("pref_cat_app")
                catRay?.removePreference(prefScreen)
            }
        }
        if (!isLargeScreen(ctx)) {
            prefUtils.hookPreference(this, "pref_screen_root", "pkey_dataprotection")
        }

        findPreference<Preference>("tileCacheRoot")?.apply {
            summary = AppHelper.getCacheRootDir(ctx).absolutePath
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                (activity as V11OptionsActivity).showCacheRootChooser()
                true
            }
        }

        val coordPref = findPreference<Preference>("pref_def_coord_format")
        val sysPref = findPreference<Preference>("pref_def_coord_ref")
        // Linking needs both lists; if either is missing, neither is linked.
        if (coordPref != null && sysPref != null) {
            prefUtils.linkCoordPrefs(coordPref, sysPref, this)
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(preferences, key)

        when (key) {
            "cb_custom_locale" -> {
                (activity as V11OptionsActivity).showRestartDialog()
            }
        }
    }

    override fun onListPrefChanged(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String) {
        prefUtils.handleListPrefChange(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun findPrefByKey(key: CharSequence): Preference? = findPreference(key)

    private fun isLargeScreen(ctx: Context): Boolean {
        return resources.getBoolean(IntIds.hasAds)
    }
}
