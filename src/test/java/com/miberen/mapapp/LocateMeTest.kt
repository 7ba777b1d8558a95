package com.miberen.mapapp

import android.view.View
import com.miberen.mapapp.ui.NorthUpButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The location button on the map screen starts the bound TrackingService's locate-me mode on
 * the platform provider; a GPS fix reaches the map, which follows it.
 */
@RunWith(RobolectricTestRunner::class)
class LocateMeTest {

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun locateMeFollowsTheGpsFix() {
        TrackingHost.device()
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // the button says what it is
        assertTrue(map.findViewById<android.widget.TextView>(R.id.locationSyncButton).text.isNotBlank())
        map.findViewById<View>(R.id.locationSyncButton).performClick()
        ShadowLooper.idleMainLooper()
        val binder = map.trackingService!!
        assertTrue(binder.stateFlags and 0x1004 != 0)

        TrackingHost.fix(52.52, 13.40, 0)
        TrackingHost.await { Math.abs(map.mapView.getMapCenter(model.GeoPoint()).lat - 52.52) < 1e-3 }
        assertTrue(binder.stateFlags and 0x1000 != 0)
        assertEquals(52.52, binder.lastLocation!!.latitude, 1e-9)
        val centre = map.mapView.getMapCenter(model.GeoPoint())
        assertEquals(52.52, centre.lat, 1e-3)
        assertEquals(13.40, centre.lon, 1e-3)
        // the data fields over the map show the fix's values in digits that fit their row
        TrackingHost.await { panelValues(map).any { it.text.startsWith("52.52") } }
        val values = panelValues(map).filter { it.text.any(Char::isDigit) }
        assertTrue(values.map { it.text }.toString(), values.isNotEmpty())
        values.forEach { assertTrue("${it.text}: ${it.height} px for ${it.textSize} px", it.height >= it.textSize && it.textSize >= 12) }
        // the compass and the location-sync button under it stand below the fields
        assertTrue(map.findViewById<View>(R.id.northUpButton).top >= map.findViewById<View>(R.id.datafield_c_stub).bottom)

        // going east turns the map (track up) and the compass needle with it
        val button = map.findViewById<NorthUpButton>(R.id.northUpButton)
        val needle = NorthUpButton::class.java.getDeclaredField("heading").apply { isAccessible = true }
        TrackingHost.fix(52.52, 13.41, 30)
        TrackingHost.await { map.mapView.getMapRotation() != 0f }
        assertEquals(-map.mapView.getMapRotation(), needle.getFloat(button), 1e-3f)
        // north up holds through the next fixes
        button.performClick()
        for (i in 2..4) TrackingHost.fix(52.52, 13.40 + i / 100.0, i * 30)
        TrackingHost.await { Math.abs(map.mapView.getMapCenter(model.GeoPoint()).lon - 13.44) < 1e-3 }
        assertEquals(13.44, map.mapView.getMapCenter(model.GeoPoint()).lon, 1e-3)
        assertEquals(0f, map.mapView.getMapRotation(), 0f)
    }

    private fun panelValues(map: BaseMapActivity): List<android.widget.TextView> {
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(map.window.decorView).filterIsInstance<OnMapDatafieldContainer>().flatMap(::all)
            .filterIsInstance<com.miberen.mapapp.views.AdjustingTextView>()
    }

    @Test
    fun selectLocationReturnsTheMapCentre() {
        TrackingHost.device()
        // the map screen stores its layer when it goes to the background
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        map.pause()
        val intent = android.content.Intent(map.get(), SelectLocationFromMapActivity::class.java)
            .putExtra("init_center", model.GeoPoint(48.2, 16.37))
        val select = Robolectric.buildActivity(SelectLocationFromMapActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // the preview map draws its overlays, which get no matrix
        select.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)))
        select.findViewById<View>(R.id.fab).performClick()
        val result = org.robolectric.Shadows.shadowOf(select).resultIntent
        val loc = result.getParcelableExtra<model.GeoPoint>("location")!!
        assertEquals(48.2, loc.lat, 1e-3)
        assertEquals(16.37, loc.lon, 1e-3)
    }
}
