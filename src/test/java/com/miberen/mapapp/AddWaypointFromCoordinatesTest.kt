package com.miberen.mapapp

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import waypoints.WaypointRepository

/**
 * A coordinate typed in one of the formats (the spinner: decimal, DM, DMS, UTM, MGRS) is
 * parsed by the first tap on the FAB, shown under the format's name, and saved as a waypoint by the
 * second.
 */
@RunWith(RobolectricTestRunner::class)
class AddWaypointFromCoordinatesTest {

    @After
    fun close() = WaypointRepository.close()

    private lateinit var act: AddWaypointFromCoordinatesActivity

    // offline: the screen looks up no address or altitude
    @Before
    fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(null)

    private fun type(id: Int, text: String) = act.findViewById<EditText>(id).setText(text)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the FAB and waits for the lookup; true when a coordinate was found. */
    private fun parse(): Boolean {
        val fab = act.findViewById<FloatingActionButton>(R.id.bt_parse)
        fab.performClick()
        val end = System.currentTimeMillis() + 10000
        do {
            Thread.sleep(20)
            idle()
        } while (!fab.isEnabled && System.currentTimeMillis() < end)
        return fab.isSelected
    }

    private fun format(position: Int) {
        act.findViewById<Spinner>(R.id.spinner_coord_format).setSelection(position)
        idle()
    }

    /** The found coordinate, shown in the decimal format. */
    private fun asDecimal(): Pair<Double, Double> {
        format(0)
        return act.findViewById<EditText>(R.id.et_lat).text.toString().toDouble() to
            act.findViewById<EditText>(R.id.et_lon).text.toString().toDouble()
    }

    private fun assertAt(lat: Double, lon: Double, tol: Double) {
        val (la, lo) = asDecimal()
        assertEquals(lat, la, tol)
        assertEquals(lon, lo, tol)
    }

    @Test
    fun typedDecimalCoordinateIsSavedAsAWaypoint() {
        act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        type(R.id.et_lat, "52.516275")
        type(R.id.et_lon, "13.377704")
        assertTrue(parse())
        // the second tap asks for name and description, OK saves
        act.findViewById<FloatingActionButton>(R.id.bt_parse).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val repo = WaypointRepository.getInstance(act)
        val end = System.currentTimeMillis() + 10000
        while (!act.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        // the newest row (the repository is a singleton that outlives a test)
        val wp = repo.queryWaypoints("1=1", arrayOf()).last()
        assertEquals(52.516275, wp.latitude, 1e-9)
        assertEquals(13.377704, wp.longitude, 1e-9)
        assertTrue(act.isFinishing)
    }

    @Test
    fun coordinateFoundOfflineIsSavedWithoutTheAltitudeOfTheOneBefore() {
        stubs.StandInServer.start()
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        // online the first coordinate shows its altitude
        type(R.id.et_lat, "47.42"); type(R.id.et_lon, "10.98")
        assertTrue(parse())
        val alt = act.findViewById<TextView>(R.id.tv_alt)
        val end = System.currentTimeMillis() + 10000
        while (!alt.isShown && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue(alt.isShown)
        // offline the next one has none, and is saved without one
        cm.setActiveNetworkInfo(null)
        type(R.id.et_lat, "52.516275"); type(R.id.et_lon, "13.377704")
        assertTrue(parse())
        act.findViewById<FloatingActionButton>(R.id.bt_parse).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        while (!act.isFinishing && System.currentTimeMillis() < end + 10000) { Thread.sleep(20); idle() }
        val wp = WaypointRepository.getInstance(act).queryWaypoints("1=1", arrayOf()).last()
        assertEquals(52.516275, wp.latitude, 1e-9)
        assertFalse(wp.hasAltitude())
    }

    @Test
    fun formFilledInTheSouthWestShowsSAndWAndReadsTypedMinutes() {
        // as the map's drawer opens it, with the map's centre
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), AddWaypointFromCoordinatesActivity::class.java)
            .putExtra("coords.latlon", doubleArrayOf(-22.95, -43.2105))
        act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, intent).setup().get()
        format(1)
        // 0.95 degrees are 57 minutes, though their seconds come out at 59.99... before rounding
        assertEquals("57", act.findViewById<EditText>(R.id.et_lat_min).text.toString())
        assertTrue(act.findViewById<ToggleButton>(R.id.tb_lat_ns).isChecked)
        assertTrue(act.findViewById<ToggleButton>(R.id.tb_lon_ew).isChecked)
        // the fill's seconds stay hidden and count for nothing
        type(R.id.et_lat_min, "57.115"); type(R.id.et_lon_min, "12.629")
        assertTrue(parse())
        assertAt(-22.951917, -43.210483, 1e-6)

        // 58.2" under a whole degree keeps its degree, and the fill reads back in DMS and in UTM
        intent.putExtra("coords.latlon", doubleArrayOf(-22.9995, -43.9995))
        act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, intent).setup().get()
        format(2)
        assertEquals("22", act.findViewById<EditText>(R.id.et_lat_deg).text.toString())
        assertTrue(parse())
        assertAt(-22.9995, -43.9995, 1e-6)
        format(3)
        assertTrue(parse())
        assertAt(-22.9995, -43.9995, 2e-5)

        // under one whole degree the S and W toggles alone carry the sign, in DMS and in DM
        intent.putExtra("coords.latlon", doubleArrayOf(-0.5, -0.25))
        act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, intent).setup().get()
        format(2)
        assertTrue(parse())
        assertAt(-0.5, -0.25, 1e-6)
        format(1)
        assertTrue(parse())
        assertAt(-0.5, -0.25, 1e-6)
    }

    @Test
    fun eachFormatParsesToItsPlace() {
        act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        // decimal latitude beyond the map's +-85 is refused on its field
        type(R.id.et_lat, "86")
        type(R.id.et_lon, "13")
        assertFalse(parse())
        assertNotNull(act.findViewById<EditText>(R.id.et_lat).error)

        // degrees and decimal minutes; an empty degree field is in error and stops the parse
        format(1)
        type(R.id.et_lat_deg, ""); type(R.id.et_lat_min, "30.5")
        type(R.id.et_lon_deg, "13"); type(R.id.et_lon_min, "22.5")
        assertFalse(parse())
        assertNotNull(act.findViewById<EditText>(R.id.et_lat_deg).error)
        type(R.id.et_lat_deg, "52")
        assertTrue(parse())
        assertAt(52.508333, 13.375, 1e-6)

        // degrees, minutes, seconds; the toggles give south and west
        format(2)
        type(R.id.et_lat_deg, "33"); type(R.id.et_lat_min, "51"); type(R.id.et_lat_sec, "24.48")
        type(R.id.et_lon_deg, "70"); type(R.id.et_lon_min, "12"); type(R.id.et_lon_sec, "55.08")
        act.findViewById<ToggleButton>(R.id.tb_lat_ns).isChecked = true
        act.findViewById<ToggleButton>(R.id.tb_lon_ew).isChecked = true
        assertTrue(parse())
        assertAt(-33.8568, -70.2153, 1e-6)

        // UTM zone with band, easting, northing
        format(3)
        type(R.id.et_utm_zone, "33U"); type(R.id.et_easting, "389918"); type(R.id.et_northing, "5819699")
        assertTrue(parse())
        // the name line names the format the coordinate was read in (set once the preview is drawn)
        val format = act.findViewById<Spinner>(R.id.spinner_coord_format).selectedItem.toString()
        val name = act.findViewById<TextView>(R.id.tv_name)
        val end = System.currentTimeMillis() + 10000
        while (name.text.toString() != format && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertEquals(format, name.text.toString())
        assertAt(52.516275, 13.377704, 1e-4)

        // MGRS; a malformed reference is refused before any lookup
        format(4)
        type(R.id.et_mgrs, "33U UU 8990 719963")
        assertFalse(parse())
        type(R.id.et_mgrs, "56HLH3490052288")
        assertTrue(parse())
        assertAt(-33.8568, 151.2153, 1e-4)
    }
}
