package com.miberen.mapapp

import android.location.Location
import app.search.OsmSearchProvider

/**
 * The search is limited to the map's currently visible bounding box.
 */
private suspend fun createLocationInfoCoroutine(
    context: BaseMapActivity,
    query: String,
    activity: BaseMapActivity,
    location: Location
) = OsmSearchProvider().search(
    context,
    query,
    activity.mapView.getVisibleBoundingBox(),
    location
)
