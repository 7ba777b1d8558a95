/*
 * Hosts a WaypointListFragment and returns the chosen waypoints to the caller as their IDs under
 * "wps_ids" with RESULT_OK, then finishes.
 */
package com.miberen.mapapp

import model.DBItem
import model.Waypoint

/**
 * Show a waypoint list in a fragment.
 *
 */
class WaypointListFragmentActivity : AbstractFragmentHostActivity() {

    override fun createFragment(): WaypointListFragment {
        return WaypointListFragment()
    }

    fun addWaypoint(wp: Waypoint) {
        setResultWaypoints(arrayListOf(wp))
    }

    fun setResultWaypoints(wps: ArrayList<Waypoint>) {
        // An empty list sets no result and keeps the activity open.
        if (wps.isNotEmpty()) {
            setResult(RESULT_OK,
                intent.putExtra(
                    "wps_ids",
                    DBItem.toIdArray(wps)
                )
            )
            finish()
        }
    }

}
