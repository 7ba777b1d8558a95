package com.miberen.mapapp

/**
 * The preference screens (xml resources) under the names the preference fragments use.
 */
object PrefResources {
    val mainPrefs get() = R.xml.main_prefs
    /** The main screen, read for its default values. */
    val mainPreferences get() = R.xml.main_preferences
    val appearancePrefs get() = R.xml.appearance_prefs
    val commonPrefs get() = R.xml.common_prefs
    val dataProtectionPrefs get() = R.xml.data_protection_prefs
    val locationProviderPrefs get() = R.xml.location_provider_prefs
    val mapPrefs get() = R.xml.map_prefs
    val markerPrefs get() = R.xml.marker_prefs
    val navigationPrefs get() = R.xml.navigation_prefs
    val routeStylePreferences get() = R.xml.route_style_preferences
    val storagePrefs get() = R.xml.storage_prefs
    val trackExportPrefs get() = R.xml.track_export_prefs
    val trackPrefs get() = R.xml.track_prefs
}
