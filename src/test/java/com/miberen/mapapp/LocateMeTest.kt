package com.miberen.mapapp

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * J19: the location button on the map screen starts the bound TrackingService's locate-me mode on
 * the platform provider; a GPS fix reaches the map, which follows it.
 */
@RunWith(RobolectricTestRunner::class)
class LocateMeTest {

    @Test
    fun locateMeFollowsTheGpsFix() {
        TrackingHost.device()
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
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
    }
}
