package com.miberen.mapapp

/**
 * Returns the waypoints matching ids from the repository.
 */
private suspend fun deleteItemsCoroutine(
    activity: BaseMapActivity,
    ids: LongArray
) = activity.waypointRepository.getWaypointsByIds(ids)
