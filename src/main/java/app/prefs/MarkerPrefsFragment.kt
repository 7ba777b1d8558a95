/*
 * Builds the marker settings screen and appends the preference XML of each map marker style the
 * tile cache offers, skipping styles whose resource id is -1. Any failure while collecting the
 * styles is logged, and the base screen stays. The text size list is then removed. Summaries are
 * filled in last, so the appended entries get them too.
 */
package app.prefs

import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.Logger
import core.Symbol
import com.miberen.mapapp.R
import com.miberen.mapapp.ServiceLocator

/**
 * Let the marker rendering provider add their preferences to be shown.
 */
class MarkerPrefsFragment : SummaryPreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.markerPrefs)
        try {
            val ctx = activity
            val appServLoc = ServiceLocator.getInstance(ctx)
            val tc = appServLoc.getTileCache(ctx!!)
            val markerStyles = tc.getMarkerStyles(Symbol.Type.MapMarker)
            if (!markerStyles.isNullOrEmpty()) {
                markerStyles.forEach {
                    val nResId = it.prefResId
                    if (nResId != -1) {
                        addPreferencesFromResource(nResId)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        findPreference<ListPreference>("mrkr.textsize")?.also {
            preferenceScreen.removePreference(it)
        }

        updateSummaries(preferenceScreen)
    }
}
