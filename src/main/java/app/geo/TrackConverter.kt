package app.geo

import app.model.Track
import app.model.TrackPoint

/** Turns a recorded track into the plain list of its points, as the exporters write them. */
object TrackConverter {

    /** The points of all segments in recording order, or null when the track has no segments. */
    fun toPoints(track: Track): ArrayList<TrackPoint>? {
        if (track.segments.isEmpty()) return null
        val points = ArrayList<TrackPoint>()
        for (segment in track.segments) {
            points.addAll(segment.points)
        }
        return points
    }
}
