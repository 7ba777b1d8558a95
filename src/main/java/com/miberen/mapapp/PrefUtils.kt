package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import app.geo.NetworkChecker
import app.geo.ThemeHelper

/**
 * Helpers for the settings screens: dropping entries a device or build does not offer, and
 * keeping the coordinate format and the coordinate reference system consistent.
 */
class PrefUtils(private val ctx: Context) {

    /** A settings screen whose list preferences are linked through [linkCoordPrefs]. */
    interface ListPrefListener {
        val sharedPrefs: SharedPreferences?

        fun onListPrefChanged(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String)

        fun findPrefByKey(key: CharSequence): Preference?
    }

    /** Removes the preference [prefKey] found below the group [parentKey] from the screen. */
    fun hookPreference(frag: PreferenceFragmentCompat, parentKey: String, prefKey: String) {
        val parent = frag.findPreference<PreferenceGroup>(parentKey) ?: return
        val pref = parent.findPreference<Preference>(prefKey) ?: return
        pref.parent?.removePreference(pref)
    }

    /**
     * Links the coordinate format [coordPref] and the reference system [sysPref]. UTM, MGRS and
     * NZTM ignore the reference system (see CoordFormatProvider.createFormatter), so choosing one
     * of them sets the reference back to WGS84, and choosing another reference system while one
     * of them is the format switches the format to lat/lon.
     */
    fun linkCoordPrefs(coordPref: Preference, sysPref: Preference, listener: ListPrefListener) {
        if (coordPref !is ListPreference || sysPref !is ListPreference) return
        coordPref.setOnPreferenceChangeListener { pref, newValue ->
            if (newValue.toString() in GRID_FORMATS && sysPref.value != WGS84) {
                listener.onListPrefChanged(pref as ListPreference, newValue.toString(), sysPref.key, WGS84)
                false
            } else true
        }
        sysPref.setOnPreferenceChangeListener { pref, newValue ->
            if (newValue.toString() != WGS84 && coordPref.value in GRID_FORMATS) {
                listener.onListPrefChanged(pref as ListPreference, newValue.toString(), coordPref.key, LAT_LON)
                false
            } else true
        }
    }

    /** Stores [newValue] for [listPreference] and [otherVal] for the preference [otherPrefKey]. */
    fun handleListPrefChange(
        listener: ListPrefListener,
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        listPreference.value = newValue
        val other = listener.findPrefByKey(otherPrefKey)
        if (other is ListPreference) {
            other.value = otherVal
        } else {
            listener.sharedPrefs?.edit()?.putString(otherPrefKey, otherVal)?.apply()
        }
    }

    /**
     * Applies an appearance setting that changed on [activity]: the theme ("app_theme") at once,
     * the language ("cb_custom_locale") by setting the locale and recreating the screen.
     */
    fun onPrefChanged(activity: Activity, key: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        when (key) {
            "app_theme" -> ThemeHelper.applyThemePreference(prefs)
            "cb_custom_locale" -> {
                val lang = prefs.getString(key, null)
                // "default" keeps the system language, as at start-up
                if (lang != null && lang != "default") {
                    NetworkChecker.setLocale(activity, lang)
                    activity.recreate()
                }
            }
        }
    }

    private companion object {
        const val WGS84 = "epsg:4326"
        const val LAT_LON = "pref_def_coords_latlon"
        val GRID_FORMATS = setOf("pref_def_coords_utm", "pref_def_coords_mgrs", "pref_def_coords_nztm")
    }
}
