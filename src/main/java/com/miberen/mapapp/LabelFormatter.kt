package com.miberen.mapapp

/** The names the tracking screens use for [app.geo.StringUtil]. */
typealias LabelFormatter = app.geo.StringUtil
typealias StringHelper = app.geo.StringUtil
