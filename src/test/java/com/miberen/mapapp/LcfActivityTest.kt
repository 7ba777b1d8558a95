/*
 * online() fakes a device with an ANDROID_ID and Wi-Fi, and makes bindService to TrackingService
 * return a real service. The first test starts the map screen and checks that it started
 * LCFActivity and finished. The second opens LCFActivity directly, clicks retry and checks the
 * status text and the button.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * On the first map start the licence server (the stand-in refuses) is asked and the licence
 * screen replaces the map; there a retry asks again, reports the refusal and keeps offering the
 * retry, it never lets the user in.
 */
@RunWith(RobolectricTestRunner::class)
class LcfActivityTest {

    private fun online() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network reports Wi-Fi transport, so a connectivity check sees the device as
        // online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // the host binds the map screen to its TrackingService
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // The binding is registered by component name, so the map screen's bind to TrackingService
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java)))
    }

    @Test
    fun refusedCheckOnTheFirstMapStartOpensTheLicenceScreen() {
        online()
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        // Idling runs the posted reply of the licence check, which starts the next screen.
        ShadowLooper.idleMainLooper()
        assertEquals(LCFActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        assertTrue(map.isFinishing)
    }

    @Test
    fun refusedRetryKeepsTheRetryButton() {
        online()
        val act = Robolectric.buildActivity(LCFActivity::class.java).setup().get()
        val retry = act.findViewById<Button>(R.id.retry)
        // The click sends a new check. Idling the main looper lets its reply update the screen
        // before the assertions.
        retry.performClick()
        ShadowLooper.idleMainLooper()

        // After a refusal the status shows completeStatus, and the button keeps the retry text and
        // stays enabled, while the activity does not finish.
        assertEquals(act.getString(R.string.completeStatus), act.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(act.getString(R.string.lcf_retry), retry.text.toString())
        assertTrue(retry.isEnabled)
        assertTrue(!act.isFinishing)
    }
}
