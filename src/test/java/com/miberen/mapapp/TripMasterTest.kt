package com.miberen.mapapp

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dialogs.ExpandableListDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The trip master binds the running TrackingService; its GPS item starts locating and the
 * dashboard's labelled fields show the fix's values.
 */
@RunWith(RobolectricTestRunner::class)
class TripMasterTest {

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun dashboardShowsTheFix() {
        TrackingHost.device()
        val trip = Robolectric.buildActivity(TripMasterActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        shadowOf(trip).clickMenuItem(401)
        ShadowLooper.idleMainLooper()
        TrackingHost.fix(52.52, 13.40, 0)
        TrackingHost.fix(52.5201, 13.40, 10)
        TrackingHost.await { texts(trip.window.decorView).any { it.startsWith("52.5201") } }
        val shown = texts(trip.window.decorView)
        // the position field, and the speed field in km/h (2 m/s)
        assertTrue(shown.toString(), shown.any { it.startsWith("52.5201") && it.contains("13.4") })
        assertEquals(shown.toString(), "7", shown[shown.indexOf("km/h") + 1])
        // the value has room for its digits beside the field's buttons
        val speed = views(trip.window.decorView).first { it is com.miberen.mapapp.views.AdjustingTextView && it.text == "7" } as TextView
        assertTrue("${speed.height} px for ${speed.textSize} px digits", speed.height >= speed.textSize && speed.textSize >= 20)
        // each field names its value
        listOf("Speed", "Avg speed", "Max speed", "Distance").forEach { assertTrue(shown.toString(), it in shown) }

        // a recording (started here by the notification's action) keeps the maximum speed
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.sendBroadcast(android.content.Intent("com.miberen.mapapp.ts_start_trackrecord"))
        TrackingHost.fix(52.5202, 13.40, 20)
        fun maxSpeed() = texts(trip.window.decorView).let { it[it.indexOf("Max speed") + 2] }
        TrackingHost.await { maxSpeed() == "7" }
        assertEquals(texts(trip.window.decorView).toString(), "7", maxSpeed())
        app.sendBroadcast(android.content.Intent("com.miberen.mapapp.ts_stop_trackrecord"))
        ShadowLooper.idleMainLooper()

        // "Replace field" -> Graph puts the speed gauge, with its options button, in the field's place
        trip.onItemSelected(2, ExpandableListDialogFragment.IntItem(22), android.content.Intent().putExtra("used_field", 1))
        assertTrue(views(trip.window.decorView).any { it is com.miberen.mapapp.views.SpeedGaugeView })

        // "Reset trip" with the fix unchanged: Accuracy and Altitude keep their "m"
        shadowOf(trip).clickMenuItem(404)
        ShadowLooper.idleMainLooper()
        fun unitOf(label: String) = texts(trip.window.decorView).let { it[it.indexOf(label) + 1] }
        assertEquals(texts(trip.window.decorView).toString(), listOf("m", "m"), listOf(unitOf("Accuracy"), unitOf("Altitude")))
    }
}
