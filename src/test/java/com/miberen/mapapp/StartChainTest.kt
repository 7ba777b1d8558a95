package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * The launcher shows the licence on the first start only; accepting it picks a cache root, runs
 * the start-up steps (with the defaults of every preference file) and opens the map activity the
 * flavour (SovietmapsMapAppSpecifics) names.
 */
@RunWith(RobolectricTestRunner::class)
class StartChainTest {

    // the device has 4 GiB free on every volume
    @Before
    fun storage() = ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)

    private fun awaitStarted(act: MapAppStartActivity2): Intent {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(act).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        error("nothing started")
    }

    @Test
    fun licenceOnFirstStartThenTheFlavoursMapActivity() {
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val lic = act.supportFragmentManager.findFragmentByTag("lic") as LicenseDialog
        lic.requireView().findViewById<Button>(R.id.btContinue).performClick()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("lic.accepted", false))

        val map = awaitStarted(act)
        assertEquals(SovietMilitaryMapsActivity::class.java.name, map.component!!.className)
        assertEquals(ServiceLocator.getInstance(act).mapActivityClass.name, map.component!!.className)
        assertTrue(map.getBooleanExtra("frst.strt", false))
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(act).getString("sdcard.cache.root", null))
        // every preference file's defaults are written, not the first file's only: the map
        // settings then find theirs and write nothing (map_tb_bottom would recreate the map)
        val prefs = PreferenceManager.getDefaultSharedPreferences(act)
        assertTrue(prefs.contains("map_tb_bottom") && prefs.contains("cb_beep_on_fix"))
    }

    @Test
    fun laterStartsSkipTheLicence() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("lic.accepted", true).commit()
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        assertNull(act.supportFragmentManager.findFragmentByTag("lic"))
        val map = awaitStarted(act)
        assertEquals(SovietMilitaryMapsActivity::class.java.name, map.component!!.className)
        assertTrue(!map.hasExtra("frst.strt"))
    }
}
