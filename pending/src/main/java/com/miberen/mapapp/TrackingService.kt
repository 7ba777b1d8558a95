package com.miberen.mapapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Binder

import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat

import waypoints.TrackDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import track.TrackInfo
import track.TrackMetrics

import app.geo.DurationFormatter
import app.geo.NetworkChecker
import util.TrackMetricsFormatter

class TrackingService : ServiceBase() {

    inner class TrackingBinder : Binder() {

        fun updateLastLocation() {
            CoroutineScope(Dispatchers.Main).launch {
                val loc: Location? = withContext(Dispatchers.IO) {
                    bestLocation()
                }
                // The lookup runs on IO, and the UI update runs on Main only when state flag 4096
                // is clear.
                if (loc != null && !this@TrackingService.hasStateFlag(4096)) {
                    this@TrackingService.showLocationInfoFor(loc, true)
                }
            }
        }

        fun showTrackSavedNotification(preSetTrackName: String?) {
            CoroutineScope(Dispatchers.Main).launch {
                var trackName: String? = null
                var summary: TrackMetrics? = null

                // the track is created and loaded off the main thread
                val itId = withContext(Dispatchers.IO) {
                    val dba = TrackDatabase.getInstance(this@TrackingService.applicationContext)
                    // A null or blank name falls back to the formatted current time, so trackName
                    // is non-null before the !! below.
                    trackName = if (preSetTrackName.isNullOrBlank())
                        DurationFormatter.formatNow() else preSetTrackName
                    val trackId = dba.createTrack(TrackInfo(trackName!!, "", ""))
                    val track1 = dba.getTrack(trackId)
                    if (track1 != null) {
                        // If the new track cannot be read back, summary stays null and the
                        // notification has no content text.
                        summary = TrackMetrics(track1)
                    }

                    trackId
                }

                // An id of -1 skips the notification entirely, so nothing is shown when the track
                // could not be created.
                if (itId != -1L) {

                    val b = this@TrackingService.getNotificationBuilder()
                    val context: Context = this@TrackingService
                    b.setLargeIcon(
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    b.setSmallIcon(R.drawable.ic_notification)
                    b.setContentTitle("${context.getString(R.string.track_saved)} ($trackName)")
                    summary?.let { s ->
                        b.setContentText(HtmlCompat.fromHtml(TrackMetricsFormatter.describeMetrics(context, s), 0))
                    }

                    val intent = Intent(context, TrackDetailsFragmentActivity::class.java)
                    intent.putExtra("trackId", itId)
                    // FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0, so a
                    // tap opens the newest trackId. The same intent serves both the tap and the
                    // action button.
                    val pi =
                        PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT)
                        )

                    b.setContentIntent(pi)
                    b.setAutoCancel(true)
                    val action = NotificationCompat.Action(
                        R.drawable.ic_view,
                        context.getString(appbase.R.string.view), pi
                    )
                    b.addAction(action)

                    val notManager = this@TrackingService.getNotificationManager()
                    // The id is fixed at 6, so a later saved-track notification replaces the
                    // earlier one.
                    notManager.notify(6, b.build())
                }
            }
        }
    }
}
