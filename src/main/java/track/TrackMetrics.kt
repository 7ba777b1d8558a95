package track

import android.location.Location
import app.model.Track

/**
 * Summary of one or more tracks: length in metres, moving time in ms and start time.
 *
 * Distances count within each segment only (no jump across a pause); the duration is the sum of
 * the segments' first-to-last point times.
 */
class TrackMetrics(val tracks: List<Track>) {

    constructor(track: Track) : this(listOf(track))

    var distance = 0.0
        private set

    var duration = 0L
        private set

    /**
     * The time of the first point that has one, 0 if none has.
     */
    var startTime = 0L
        private set

    init {
        val result = FloatArray(1)
        for (track in tracks) {
            for (seg in track.segments) {
                val pts = seg.points
                for (i in 1 until pts.size) {
                    val a = pts[i - 1]
                    val b = pts[i]
                    Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
                    distance += result[0]
                }
                val timed = pts.filter { it.hasTime }
                if (timed.isNotEmpty()) {
                    if (startTime == 0L) startTime = timed[0].time
                    duration += timed[timed.size - 1].time - timed[0].time
                }
            }
        }
    }
}
