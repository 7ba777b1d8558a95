package com.miberen.mapapp

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import waypoints.TrackDatabase

/**
 * The map screen's track button starts a recording in the TrackingService; fixes become
 * track points, the notification's pause and continue actions split it into segments, and the
 * button again stops it and saves it under the name given in the save dialog.
 */
@RunWith(RobolectricTestRunner::class)
class TrackRecordTest {

    private fun notificationAction(action: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.miberen.mapapp.ts_$action"))
        ShadowLooper.idleMainLooper()
    }

    private fun firstEditText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEditText(g.getChildAt(it)) } }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun recordPauseResumeStopAndSave() {
        TrackingHost.device()
        // the track store outlives a test: no recording is left over from another one
        TrackDatabase.getInstance(RuntimeEnvironment.getApplication()).delete(TrackDatabase.LIVE_TRACK_ID)
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val binder = map.trackingService!!
        val db = TrackDatabase.getInstance(map)

        shadowOf(map).clickMenuItem(160901)
        ShadowLooper.idleMainLooper()
        // once per run the app first points at the system's permission auto-reset; OK goes on
        map.supportFragmentManager.fragments.filterIsInstance<app.dialogs.ConfirmDialogFragment2>().firstOrNull()?.let {
            (it.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        assertEquals(0x2, binder.stateFlags and 0x2)

        TrackingHost.fix(52.50, 13.40, 0)
        TrackingHost.fix(52.51, 13.40, 10)
        TrackingHost.await { db.getUnsavedTrack()?.segments?.firstOrNull()?.points?.size == 2 }
        assertEquals(0x80, binder.stateFlags and 0x80)

        notificationAction("pause_trackrecord")
        assertEquals(0x100, binder.stateFlags and 0x180)
        // the map's live track overlay draws the line between the two fixes, the paused track
        // read from the store (while recording it loads them as they come, which depends on timing)
        val mv = map.mapView.apply { layout(0, 0, 480, 800); zoomTo(14); setMapCenter(model.GeoPoint(52.505, 13.40)) }
        val shot = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)
        val mid = mv.projectToScreen(model.GeoPoint(52.505, 13.40), geo.ScreenPoint())!!
        val drawn = { mv.viewOverlays.filterIsInstance<LiveTrackOverlay>().single().draw(android.graphics.Canvas(shot), mv, null)
            shot.getPixel(mid.x.toInt(), mid.y.toInt()) }
        TrackingHost.await { drawn() != 0 }
        assertEquals(map.getColor(R.color.liveTrack), drawn())
        notificationAction("continue_trackrecord")
        TrackingHost.fix(52.52, 13.40, 20)
        TrackingHost.await { db.getUnsavedTrack()?.segments?.size == 2 }
        assertEquals(0x80, binder.stateFlags and 0x180)

        // the button stops the recording: the save dialog asks for the name
        shadowOf(map).clickMenuItem(160901)
        ShadowLooper.idleMainLooper()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        firstEditText(dlg.window!!.decorView)!!.setText("Morning walk")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TrackingHost.await { !db.hasUnsavedTrack() }

        assertEquals(0, binder.stateFlags and 0x182)
        assertFalse(db.hasUnsavedTrack())
        val saved = db.getTrack(db.query("name=?", arrayOf("Morning walk"), null).single().id)!!
        assertEquals(listOf(2, 1), saved.segments.map { it.points.size })
        assertEquals("Morning walk", saved.name)

        // the notification's start action records again, its stop action saves the track unnamed
        notificationAction("start_trackrecord")
        assertEquals(0x2, binder.stateFlags and 0x2)
        notificationAction("stop_trackrecord")
        assertEquals(0, binder.stateFlags and 0x182)
    }

    /** A recording paused when the service stopped comes back paused, and once stopped, no more. */
    @Test
    fun aPausedRecordingComesBackPausedUntilItIsStopped() {
        TrackingHost.device()
        val started = { Robolectric.buildService(TrackingService::class.java).create().also { ShadowLooper.idleMainLooper() } }
        val binder = { s: org.robolectric.android.controller.ServiceController<TrackingService> -> s.get().onBind(Intent()) as TrackingService.TrackingBinder }
        val first = started()
        binder(first).startTrackRecord()
        TrackingHost.fix(52.50, 13.40, 0)
        TrackingHost.await { binder(first).stateFlags and 0x80 != 0 }
        binder(first).pauseTracking()
        first.destroy()

        val second = started()
        assertEquals(0x100, binder(second).stateFlags and 0x100)
        binder(second).stopTrackRecord()
        second.destroy()
        assertEquals(0, binder(started()).stateFlags and 0x100)
    }

    /** A new recording's time starts from nothing; the moving time leaves out the time stood still. */
    @Test
    fun aNewRecordingAndTheMovingTimeCountOnlyTheirOwnTime() {
        TrackingHost.device()
        val service = Robolectric.buildService(TrackingService::class.java).create().also { ShadowLooper.idleMainLooper() }
        val binder = service.get().onBind(Intent()) as TrackingService.TrackingBinder
        binder.startTrackRecord()
        TrackingHost.fix(52.50, 13.40, 0)
        TrackingHost.await { binder.stateFlags and 0x80 != 0 }
        Thread.sleep(300)
        TrackingHost.fix(52.50, 13.40, 1, 0f)
        TrackingHost.await { binder.currentSpeed == 0f }
        binder.pauseTracking()
        binder.stopTrackRecord()
        binder.startTrackRecord()
        assertEquals(0L, binder.timeTrackMillis)

        Thread.sleep(1500)
        TrackingHost.fix(52.51, 13.40, 3)
        TrackingHost.await { binder.currentSpeed == 2f }
        val moving = binder.getMovingTimeMillis()
        assertTrue("$moving ms", moving in 300L..1200L)
        service.destroy()
    }

    /** The map's track button with a recording the app was stopped in: the recovery screen. */
    private fun recoveryScreen(db: TrackDatabase): Pair<SovietMilitaryMapsActivity, UnsavedTrackDataActivity> {
        TrackingHost.device()
        db.delete(TrackDatabase.LIVE_TRACK_ID)
        db.addTrackPoint(android.location.Location("gps").apply { latitude = 52.5; longitude = 13.4; time = 1_700_000_000_000L }, 0f, 0f)
        db.addTrackPoint(android.location.Location("gps").apply { latitude = 52.51; longitude = 13.4; time = 1_700_000_600_000L }, 0f, 0f)
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        shadowOf(map).clickMenuItem(160901)
        val next = shadowOf(map).nextStartedActivity
        assertEquals(UnsavedTrackDataActivity::class.java.name, next.component!!.className)
        val unsaved = Robolectric.buildActivity(UnsavedTrackDataActivity::class.java, next).setup().get()
        TrackingHost.await { unsaved.findViewById<android.widget.TextView>(R.id.tv_duration).text.isNotEmpty() }
        return map to unsaved
    }

    @Test
    fun unsavedRecordingIsRestoredAndContinued() {
        val db = TrackDatabase.getInstance(RuntimeEnvironment.getApplication())
        val (map, unsaved) = recoveryScreen(db)
        assertEquals(app.geo.DistanceUnits.formatDuration(600_000L),
            unsaved.findViewById<android.widget.TextView>(R.id.tv_duration).text.toString())

        unsaved.findViewById<View>(R.id.bt_restore).performClick()
        TrackingHost.await { map.trackingService!!.stateFlags and 0x2 != 0 }
        assertEquals(0x2, map.trackingService!!.stateFlags and 0x2)
        // the recording goes on in a new segment after its two points
        TrackingHost.fix(52.52, 13.40, 1200)
        TrackingHost.await { db.getUnsavedTrack()?.segments?.size == 2 }
        assertEquals(listOf(2, 1), db.getUnsavedTrack()!!.segments.map { it.points.size })
    }

    @Test
    fun startingAnewDropsTheUnsavedRecording() {
        val db = TrackDatabase.getInstance(RuntimeEnvironment.getApplication())
        val (map, unsaved) = recoveryScreen(db)
        unsaved.findViewById<View>(R.id.bt_start).performClick()
        TrackingHost.await { map.trackingService!!.stateFlags and 0x2 != 0 }
        // 1 km of fixes: the recording holds them alone
        TrackingHost.fix(52.60, 13.40, 0)
        TrackingHost.fix(52.609, 13.40, 600)
        TrackingHost.await { db.getUnsavedTrack()?.segments?.sumOf { it.points.size } == 2 }
        assertEquals(listOf(listOf(52.60, 52.609)), db.getUnsavedTrack()!!.segments.map { s -> s.points.map { it.latitude } })
    }
}
