/*
 * Saves the registry's active route to the route database, clears the registry, and returns the
 * resulting id with the info's time.
 */
package com.miberen.mapapp

import model.Route
import model.RouteInfo

private suspend fun saveItemCoroutine(
    info: RouteInfo,
    activity: BaseMapActivity
): Pair<Long, Long> {
    val wpRegistry = WaypointRegistry
    val route: Route? = wpRegistry.activeRoute
    // No active route yields -1; an info id of -1 inserts a new route, and any other id updates
    // the existing one.
    val id = if (route == null) -1L
    else if (info.id != -1L) {
        activity.routeDatabase.updateRoute(info, route.points)
    } else {
        info.pointCount = wpRegistry.pendingCount
        route.info = info
        activity.routeDatabase.insertRoutePoints(info, route.points)
    }

    wpRegistry.activeRoute = null
    wpRegistry.pendingCount = 0

    return Pair(id, info.time)
}
