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
    location: Location?
) = OsmSearchProvider().search(
    context,
    query,
    activity.mapView.getVisibleBoundingBox(),
    location
)

/** The place search around [location] in the map's visible area, as the map screen calls it. */
object WrapperExt {
    suspend fun createLocationInfo(activity: BaseMapActivity, query: String, location: Location?) =
        createLocationInfoCoroutine(activity, query, activity, location)
}
