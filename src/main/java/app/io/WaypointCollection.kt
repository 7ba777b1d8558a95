package app.io

import model.Waypoint
import java.util.Date

/** Receives what an importer reads from a file: waypoints, and track points grouped in segments and tracks. */
interface WaypointCollection {

    fun addWaypoint(wp: Waypoint)

    /**
     * One track point; [hasAltitude] tells whether [altitude] was read. The speed and bearing
     * values count only when their flags are set.
     */
    fun addTrackPoint(latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
                      hasSpeed: Boolean, speed: Double, hasBearing: Boolean, bearing: Double)

    /** Closes the current segment of the track being read. */
    fun endSegment()

    /**
     * Closes the track being read. [pointsValid] is false when a point lacked a needed value (a
     * time), [trackValid] when a point lacked its altitude. [special1] marks a GPX route (rte),
     * [special2] a GPX track (trk); formats that tell none apart set neither.
     */
    fun finishTrack(name: String?, desc: String?, pointsValid: Boolean, trackValid: Boolean,
                    special1: Boolean, special2: Boolean)

    /** Names the point added last (a GPX route point's name); collectors that keep no names ignore it. */
    fun nameLastPoint(name: String) {}
}
