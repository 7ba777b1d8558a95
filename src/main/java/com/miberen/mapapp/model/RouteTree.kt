package com.miberen.mapapp.model

import model.Waypoint

/** What a file import found: its routes (tracks and routes alike) in file order and its waypoints. */
class RouteTree {

    val routes = ArrayList<RouteNode>()

    val waypoints = ArrayList<Waypoint>()

    fun hasRoutes(): Boolean = routes.isNotEmpty()
}
