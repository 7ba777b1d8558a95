package formats

import app.io.WaypointCollection
import model.Waypoint
import java.util.Date

/** Keeps the waypoints an importer reads, in file order; track data is not kept. */
class WaypointCollector : WaypointCollection {

    val waypoints = ArrayList<Waypoint>()

    override fun addWaypoint(wp: Waypoint) {
        waypoints.add(wp)
    }

    override fun addTrackPoint(latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
                               hasSpeed: Boolean, speed: Double, hasBearing: Boolean, bearing: Double) {
    }

    override fun endSegment() {
    }

    override fun finishTrack(name: String?, desc: String?, pointsValid: Boolean, trackValid: Boolean,
                             special1: Boolean, special2: Boolean) {
    }
}
