package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import java.io.File
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.GridView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import android.graphics.drawable.GradientDrawable
import org.robolectric.fakes.RoboMenu
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.StandInServer

/**
 * Online, the system check runs its checks one after another, the time check against the
 * time server (the stand-in, by the run's hosts setting); a failed check (no location permission)
 * stores that not all checks passed; passed and failed checks look different, and the menu reruns them.
 */
@RunWith(RobolectricTestRunner::class)
class SystemCheckActivityTest {

    @Test
    fun checksRunAndAFailureIsStored() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        val act = Robolectric.buildActivity(SystemCheckActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 60_000
        while (!prefs.contains("all_syschecks_passed") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }

        val grid = act.findViewById<GridView>(android.R.id.list)
        val checks = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as BaseSystemCheck }
        val time = checks.single { it.label.message == act.getString(R.string.system_time) }
        assertTrue(time.getDetails(act), time.passed)
        val location = checks.single { it.label.message == act.getString(R.string.location_access) }
        assertFalse(location.passed)
        assertEquals(false, prefs.getBoolean("all_syschecks_passed", true))
        // passed and failed checks show icons of different colours
        fun colour(c: BaseSystemCheck) = (act.getDrawable(c.getCheckIconResource(c.passed)) as GradientDrawable).color
        assertNotEquals(colour(time), colour(location))

        // the menu's rerun runs every check again
        val menu = RoboMenu(act)
        act.onCreateOptionsMenu(menu)
        prefs.edit().remove("all_syschecks_passed").commit()
        act.onOptionsItemSelected(menu.findItem(2)!!)
        val end2 = System.currentTimeMillis() + 60_000
        while (!prefs.contains("all_syschecks_passed") && System.currentTimeMillis() < end2) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertTrue(prefs.contains("all_syschecks_passed"))
    }

    /** Speed test: a test file written and read in the given folder, both speeds (not zero; e.g. 0.91 GB/s) under its path, the file removed. */
    @Test
    fun speedTestShowsWriteAndReadSpeed() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.cacheDir, "speed").apply { mkdirs() }
        val intent = Intent(app, SDCardSpeedTestFragmentActivity::class.java).putExtra("pUri", Uri.fromFile(dir))
        val act = Robolectric.buildActivity(SDCardSpeedTestFragmentActivity::class.java, intent).setup().get()
        val result = act.findViewById<TextView>(R.id.speedtest_result)
        val end = System.currentTimeMillis() + 30_000
        while (!result.text.contains("Read") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals(dir.path, act.findViewById<TextView>(R.id.fpaths_txt_uri).text.toString())
        assertTrue(result.text.toString(), Regex("Write speed: [\\d.,]*[1-9][\\d.,]* \\S*B/s\nRead speed: [\\d.,]*[1-9][\\d.,]* \\S*B/s").matches(result.text))
        assertEquals(0, dir.list()!!.size)
    }
}
