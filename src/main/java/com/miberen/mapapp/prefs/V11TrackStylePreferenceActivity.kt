package com.miberen.mapapp.prefs

import app.prefs.TrackPrefsFragment

/**
 * Shows the track settings, with the track style ("pref_track_style_*").
 */
class V11TrackStylePreferenceActivity : BaseSensorView(TrackPrefsFragment())
