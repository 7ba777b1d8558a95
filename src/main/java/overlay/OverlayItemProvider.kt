package overlay

import com.miberen.mapapp.ExportListener
import model.OverlayItem
import model.Waypoint

/** Gives a map overlay the waypoints it shows and tells it when they change. */
interface OverlayItemProvider {

    /** The folders (groups) of waypoints. */
    fun getGroups(): List<OverlayItem>

    fun getWaypoint(id: Long): Waypoint?

    fun addListener(l: ExportListener)

    fun removeListener(l: ExportListener): Boolean
}
