package com.miberen.mapapp

/** The app helper object goes by these names in its callers; [UnitConverter] is the one written out. */
typealias AppHelper = UnitConverter
typealias AppUtils = UnitConverter
typealias AppStatus = UnitConverter
