/*
 * Reads the pinned waypoints from the activity's waypoint repository.
 */
package com.miberen.mapapp

internal suspend fun refreshLayersCoroutine(activity: BaseMapActivity) =
    activity.waypointRepository.getPinnedWaypoints()
