package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/**
 * J19: the location button on the map screen starts the bound TrackingService's locate-me mode on the
 * platform provider; a GPS fix reaches the map, which follows it.
 */
@RunWith(RobolectricTestRunner::class)
class LocateMeTest {

    @Test
    fun locateMeFollowsTheGpsFix() {
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java)))

        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // the location button
        map.findViewById<android.view.View>(R.id.locationSyncButton).performClick()
        ShadowLooper.idleMainLooper()
        val binder = map.trackingService!!
        assertTrue(binder.stateFlags and 0x1004 != 0)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.40; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(fix)
        // the service takes fixes on its own thread and the map gets them on the main thread
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && Math.abs(map.mapView.getMapCenter(model.GeoPoint()).lat - 52.52) > 1e-3) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(binder.stateFlags and 0x1000 != 0)
        assertEquals(52.52, binder.lastLocation!!.latitude, 1e-9)
        val centre = map.mapView.getMapCenter(model.GeoPoint())
        assertEquals(52.52, centre.lat, 1e-3)
        assertEquals(13.40, centre.lon, 1e-3)
    }
}
