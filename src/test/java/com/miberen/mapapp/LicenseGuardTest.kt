/*
 * Tests LicenseGuard's prompt across two starts on a Robolectric activity. Each callback event is
 * appended to one shared list, so the assertions check both the order and the number of events. An
 * online start ends with only "complete" and leaves the first-launch flag set. An offline start
 * reports only "enabled=false", already present in the list when showPrompt returns.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LicenseGuardTest {

    /**
     * Shared by both starts; it is cleared between them so the offline assertion sees only its own
     * events.
     */
    private val events = ArrayList<String>()
    private val callback = object : StatusCallback() {
        override fun onComplete() { events.add("complete") }
        override fun onEnabledChanged(enabled: Boolean) { events.add("enabled=$enabled") }
    }

    /**
     * Only the online case adds a Wi-Fi transport to the active network's capabilities; otherwise
     * they carry none.
     */
    private fun activity(online: Boolean): Activity {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Secure.putString(act.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return act
    }

    @Test
    fun refusedLicenceNeverEnablesAndOfflineStartIsNotChecked() {
        // first launch online: the licence server refuses, so the check completes without access
        val act = activity(online = true)
        LicenseGuard(act).showPrompt(act, callback)
        // Runs posted work before asserting; the offline start asserts without idling.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("complete"), events)
        // no launch was recorded, so the next start asks again
        assertTrue(LicenseGuard(act).isFirstLaunch())

        events.clear()
        val offline = activity(online = false)
        LicenseGuard(offline).showPrompt(offline, callback)
        assertEquals(listOf("enabled=false"), events)
    }
}
