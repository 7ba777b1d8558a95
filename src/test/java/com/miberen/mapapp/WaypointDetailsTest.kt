package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import model.Waypoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import waypoints.WaypointRepository

/**
 * J16: the details screen of a stored waypoint edits its name through the waypoint dialog, pins it
 * and deletes it after the confirmation.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointDetailsTest {

    @After
    fun close() = WaypointRepository.close()

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun detailsEditPinAndDelete() {
        val app = RuntimeEnvironment.getApplication()
        val repo = WaypointRepository.getInstance(app)
        // the map screen, shown before, left its layer for the mini map
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 1).commit()
        val id = repo.insertWaypointRecord(Waypoint("Hut", 47.1, 11.2, 1000L))
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", id)).setup().get()
        val name = act.findViewById<TextView>(R.id.tv_name)
        assertEquals("Hut", name.text.toString())

        // a tap on the name opens the waypoint dialog; Save stores the new name and the screen shows it
        name.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        dlg.findViewById<EditText>(R.id.wp_name).setText("Upper hut")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Upper hut", repo.getWaypoint(id)!!.name)
        assertEquals("Upper hut", name.text.toString())

        act.onOptionsItemSelected(RoboMenuItem(16))
        idleUntil { repo.getWaypoint(id)!!.isPinned }
        assertTrue(repo.getWaypoint(id)!!.isPinned)

        act.onOptionsItemSelected(RoboMenuItem(9))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { repo.getWaypoint(id) == null }
        assertNull(repo.getWaypoint(id))
        assertTrue(act.isFinishing)
    }
}
