/*
 * Fetches the waypoints for the given ids from the activity's waypoint repository.
 */
package com.miberen.mapapp

suspend fun DeleteItemsCoroutine(
    activity: BaseMapActivity,
    ids: LongArray
) = activity.waypointRepository.getWaypointsByIds(ids)
