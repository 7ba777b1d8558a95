package com.miberen.mapapp

/**
 * The preference screens (xml resources) under the names the preference fragments use.
 */
object PrefResources {
    val mainPrefs get() = R.xml.prefs_main
    /** The main screen, read for its default values. */
    val mainPreferences get() = R.xml.prefs_main
    val appearancePrefs get() = R.xml.prefs_appearance
    val commonPrefs get() = R.xml.prefs_common
    val dataProtectionPrefs get() = R.xml.prefs_data_protection
    val locationProviderPrefs get() = R.xml.prefs_location_provider
    val mapPrefs get() = R.xml.prefs_map
    val markerPrefs get() = R.xml.prefs_marker
    val navigationPrefs get() = R.xml.prefs_navigation
    val routeStylePreferences get() = R.xml.prefs_route_style
    val storagePrefs get() = R.xml.prefs_storage
    val trackExportPrefs get() = R.xml.prefs_track_export
    val trackPrefs get() = R.xml.prefs_track
}
