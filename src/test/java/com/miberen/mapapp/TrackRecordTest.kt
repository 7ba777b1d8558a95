package com.miberen.mapapp

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * J20: the map screen's track button starts a recording in the TrackingService; fixes become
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
    fun recordPauseResumeStopAndSave() {
        TrackingHost.device()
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
        val saved = db.getTrack(db.query(null, null, null).single().id)!!
        assertEquals(listOf(2, 1), saved.segments.map { it.points.size })
        assertEquals("Morning walk", saved.name)
    }
}
