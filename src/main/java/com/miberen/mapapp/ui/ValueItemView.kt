package com.miberen.mapapp.ui

/** The trip master's "chart" field (type 64) is the elevation chart under this name. */
typealias ValueItemView = ElevationProfileView
