package model

import app.model.Track
import track.TrackMetrics

/**
 * A track with the details the user gives it (name, activity, description). What the profile
 * charts can show is read from its points.
 */
class Track2(var name: String?, var activity: String?, var desc: String?) : Track() {

    /**
     * The database id, -1 while not stored.
     */
    var id = -1L

    /**
     * For the track being recorded: the recording is paused (the next point starts a segment).
     */
    var isPaused = false

    /**
     * True if any point has an altitude.
     */
    fun hasProfileData() = segments.any { s -> s.points.any { it.hasAltitude() } }

    /**
     * True if no point has a time.
     */
    fun isWithoutTime() = segments.none { s -> s.points.any { it.hasTime } }

    /**
     * True if any point has a speed.
     */
    fun hasSpeed() = segments.any { s -> s.points.any { it.hasSpeed } }

    /**
     * True if the timed points span some time.
     */
    fun hasDuration() = TrackMetrics(this).duration > 0

    /** The time of the first timed point, 0 if none has a time. */
    val time: Long get() = TrackMetrics(this).startTime

    /** The length in metres. */
    val length: Double get() = TrackMetrics(this).distance

    /** The time spanned by the segments' timed points, in ms. */
    val duration: Long get() = TrackMetrics(this).duration
}
