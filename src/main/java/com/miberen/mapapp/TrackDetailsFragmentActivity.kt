/*
 * Builds the screen in code for one stored track: labelled text rows from the track and its
 * TrackMetrics, then a map button, stacked in a vertical LinearLayout inside a ScrollView, which
 * is set as content only after all rows exist.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.geo.DistanceUnits
import track.TrackMetrics
import waypoints.TrackDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The details of the stored track given by the extra "trackId": name, activity, description,
 * start, duration and length, and a button that shows it on the map. An unknown id ends the screen.
 */
class TrackDetailsFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives -1, which is passed to getTrack like any other id.
        val trackId = intent.getLongExtra("trackId", -1L)
        val track = TrackDatabase.getInstance(this).getTrack(trackId)
        if (track == null) {
            finish()
            // The return stops the rest of onCreate from running on a null track.
            return
        }
        // An empty name becomes null, so a null or empty name both fall back to the generic track
        // label.
        title = track.name?.ifEmpty { null } ?: getString(R.string.track)

        val metrics = TrackMetrics(track)
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Null, empty or blank values add no row at all.
        fun addRow(label: Int, value: String?) {
            if (!value.isNullOrBlank()) {
                rows.addView(TextView(this).apply { text = "${getString(label)}: $value" })
            }
        }
        addRow(R.string.name, track.name)
        addRow(R.string.track_activity, track.activity)
        addRow(R.string.description, track.desc)
        // A start time of zero or less gets no row.
        if (metrics.startTime > 0) {
            addRow(R.string.track_start, DateFormat.getDateTimeInstance().format(Date(metrics.startTime)))
        }
        addRow(R.string.track_duration, DistanceUnits.formatDuration(metrics.duration))
        // The distance row skips addRow, so it always shows.
        rows.addView(TextView(this).apply {
            text = getString(R.string.distance) + ": " + DistanceUnits.formatDistance(metrics.distance)
        })
        rows.addView(Button(this).apply {
            setText(R.string.show_on_map)
            setOnClickListener { TrackDatabase.showOnMap(this@TrackDetailsFragmentActivity, longArrayOf(trackId), true) }
        })
        setContentView(ScrollView(this).apply { addView(rows) })
    }
}
