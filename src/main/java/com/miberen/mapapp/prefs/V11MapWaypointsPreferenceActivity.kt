package com.miberen.mapapp.prefs

import app.prefs.MarkerPrefsFragment

/**
 * Shows the settings of the waypoints on the map; they sit with the marker settings ("wp.*").
 */
class V11MapWaypointsPreferenceActivity : BaseSensorView(MarkerPrefsFragment())
