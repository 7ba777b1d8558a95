package com.miberen.mapapp

/**
 * Saves the waypoint picked on the map (extra "wp") through the waypoint dialog.
 */
class AddWaypointFromMapActivity : EditWaypointActivity()
