package com.miberen.mapapp

import routing.RouteProviderInfo

/** An entry of the route planner's route-type list: a route type a provider offers. */
class RouteTypeEntry(val info: RouteProviderInfo) {
    companion object {
        /** Whether [entry] is a route-type entry. */
        @JvmStatic
        fun check(entry: Any?): Boolean = entry is RouteTypeEntry
    }
}
