package com.miberen.mapapp.prefs

import app.prefs.MarkerPrefsFragment

/**
 * Shows the map marker settings (long-press marker, its bearing, distance and lookups).
 */
class V11MapMarkerPreferenceActivity : BaseSensorView(MarkerPrefsFragment())
