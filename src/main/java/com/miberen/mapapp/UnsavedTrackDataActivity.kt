/*
 * Shows the date, duration, distance and a map preview of a track that was recorded but not saved.
 * It offers to save it, restore it into the running service, or discard it by starting a new
 * recording. onResume binds to TrackingService through a ServiceBinder and onPause unbinds, and
 * the binder arrives later in onServiceAvailable. Restore and start do nothing until then,
 * although the screen still finishes. The track is loaded and summarised on an AsyncTask, and the
 * views are filled on the UI thread.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import waypoints.TrackDatabase

import app.model.Track
import track.TrackMetrics

import app.geo.DialogHelper
import app.geo.DistanceUnits
import app.geo.DateFormatHelper
import app.geo.Logger

class UnsavedTrackDataActivity : TrackingServiceActivity(), ServiceBinder.ServiceConnectionListener {

    private var serviceBinder: ServiceBinder? = null

    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    private lateinit var mapFrag: TileMapPreviewFragment

    override fun onServiceAvailable(service: TrackingService.TrackingBinder) {
        // trackingService stays null until the binding completes, so the button handlers guard on
        // it.
        trackingService = service
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsaved_track_data)

        tvDate = findViewById(R.id.tv_date)
        tvDuration = findViewById(R.id.tv_duration)
        tvDistance = findViewById(R.id.tv_distance)

        val activity = this

        findViewById<Button>(R.id.bt_save).setOnClickListener {
            val dialog = TrackHelpDialog().apply {
                arguments = Bundle().apply {
                    // Asks the dialog to hide its discard button.
                    putBoolean("hide_dscrd_bt", true)
                }
            }
            DialogHelper.showDialog(activity, dialog)
        }

        findViewById<Button>(R.id.bt_restore).setOnClickListener {
            trackingService?.run {
                val id = TrackDatabase.LIVE_TRACK_ID
                TrackActions.restoreTrack(activity, this, id)
            }

            finish()
        }

        findViewById<Button>(R.id.bt_start).setOnClickListener {
            trackingService?.run {
                // A new recording: the unsaved points are dropped.
                TrackDatabase.getInstance(activity).delete(TrackDatabase.LIVE_TRACK_ID)
                TrackActions.startRecording(activity, this)
            }
            finish()
        }

        try {
            mapFrag = supportFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
            // The map is a static preview. A null config leaves the map uninitialised, and any
            // failure is logged without stopping the screen.
            mapFrag.createMapConfig(this).also { mvp ->
                if (mvp != null) {
                    mvp.setZoomButtonsVisible(false)
                    mvp.setShowScale(false)
                    mvp.setOverlaysVisible(false)
                    mvp.setInteractive(false)
                    mvp.setShowAttribution(false)

                    mapFrag.initMap(this, mvp)
                }
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        serviceBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()

        // A new binding is made on every resume to match the unbind in onPause.
        serviceBinder = ServiceBinder(this, this)

        object : AsyncTask<Void, Void, TrackMetrics?>() {
            // The loaded track is kept in a field so that onPostExecute can draw it beside the
            // metrics computed in the background.
            private var track: Track? = null

            override fun doInBackground(vararg p0: Void?): TrackMetrics? {
                val dba = TrackDatabase.getInstance(this@UnsavedTrackDataActivity)
                dba.getUnsavedTrack().also {
                    track = it
                }

                return if (track != null) TrackMetrics(track!!) else null
            }

            override fun onPostExecute(summary: TrackMetrics?) {
                // Without an unsaved track the views keep their layout defaults.
                if (summary != null && track != null) {
                    tvDate.text = DateFormatHelper.formatDate(summary.startTime)
                    tvDuration.text = DistanceUnits.formatDuration(summary.duration)
                    tvDistance.text = DistanceUnits.convertDistance(summary.distance, null)
                        .format(this@UnsavedTrackDataActivity)
                    mapFrag.showTrack(track!!, true)
                }
            }
        }.execute()

    }

    companion object
}
