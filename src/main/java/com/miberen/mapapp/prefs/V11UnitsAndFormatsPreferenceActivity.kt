package com.miberen.mapapp.prefs

import app.prefs.CommonPrefsFragment

/**
 * Shows the common settings (units and formats) on their own, without the main settings tree.
 */
class V11UnitsAndFormatsPreferenceActivity : BaseSensorView(CommonPrefsFragment())
