package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import model.BoundingBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the map screen does with the intents it is started with, once its map is ready: a
 * geo: URI (the manifest's filter lets other apps' links reach it) centres the map on the point at
 * zoom 14 (a malformed one is left aside), `com.miberen.view.what` = bbox centres it on the box at
 * the given zoom, `as_action` = start_locate_me starts locating in the TrackingService.
 */
@RunWith(RobolectricTestRunner::class)
class MapIntentsTest {

    @Before
    fun device() = MapScreenHost.offlineDevice()

    private fun centredOn(map: BaseMapActivity, lat: Double, lon: Double) = MapScreenHost.await {
        val c = map.mapView.getMapCenter()
        Math.abs(c.latitude - lat) < 1e-4 && Math.abs(c.longitude - lon) < 1e-4
    }

    @Test
    fun geoUriFromAnotherAppReachesTheMapAndCentresIt() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.5,11.25?q=Home"))
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(SovietMilitaryMapsActivity::class.java.name, target.name)
        assertTrue(target.exported)
        val map = MapScreenHost.startMap(link).get()
        assertTrue(centredOn(map, 48.5, 11.25))
        assertEquals(minOf(14, map.mapView.tiledMapLayer!!.maxZoomLevel), map.mapView.zoomLevel)
        // the zoom label tells the level the map is at
        val label = (map.findViewById<ViewGroup>(R.id.zoomControls).getChildAt(1) as TextView).text
        assertEquals(map.mapView.zoomLevel.toString(), label.toString())
    }

    @Test
    fun malformedGeoUriLeavesTheMapAsItWas() {
        val map = MapScreenHost.startMap(Intent(Intent.ACTION_VIEW, Uri.parse("geo:abc,xyz"))).get()
        assertFalse(map.isFinishing)
    }

    @Test
    fun viewWhatBboxCentresOnTheBoxAtItsZoom() {
        val i = Intent(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.bbox")
            .putExtra("bbox", BoundingBox(50.0, 12.0, 48.0, 10.0))
            .putExtra("zoom", 7)
        val map = MapScreenHost.startMap(i).get()
        assertTrue(centredOn(map, 49.0, 11.0))
        assertEquals(7, map.mapView.zoomLevel)
    }

    @Test
    fun asActionStartLocateMeStartsLocating() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = MapScreenHost.startMap(Intent(Intent.ACTION_MAIN).putExtra("as_action", "start_locate_me")).get()
        assertTrue(MapScreenHost.await { (map.trackingService?.stateFlags ?: 0) != 0 })
    }
}
