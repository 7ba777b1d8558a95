package com.miberen.mapapp

/**
 * Returns the pinned waypoints from the repository.
 */
private suspend fun refreshLayersCoroutine(activity: BaseMapActivity) =
    activity.waypointRepository.getPinnedWaypoints()
