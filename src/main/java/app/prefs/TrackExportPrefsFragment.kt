/*
 * Builds the track export settings screen, fills in the summaries, then sets the summary of the
 * save-and-export switch to its target folder.
 */
package app.prefs

import android.os.Bundle
import android.os.Environment
import androidx.preference.SwitchPreferenceCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefResources

class TrackExportPrefsFragment : SummaryPreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefResources.trackExportPrefs)

        updateSummaries(preferenceScreen)

        // The path is the downloads directory name, the app folder name and the export folder name
        // joined with slashes.
        findPreference<SwitchPreferenceCompat>("pkey_wf_track_save_export")?.summary =
            Environment.DIRECTORY_DOWNLOADS + "/" + getString(R.string.appFolderName) + "/" + getString(R.string.trackExportFolder)
    }
}
