/*
 * Drives the diagnostics screen through a permission grant and a location fix. Both providers are
 * enabled before the activity is built, and the coarse permission starts as "false". Checking the
 * tracking switch records a request with code 123. The test then grants the permissions and
 * replays the result into the activity. A fix sent through TrackingHost is then expected under the
 * "GPS" provider label, with its latitude in the location text.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.widget.SwitchCompat
import com.miberen.mapapp.view.LabelAndValueView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The diagnostics screen shows the permissions; its tracking switch asks for the coarse
 * permission first and, once granted, starts the platform provider, whose fix it shows.
 */
@RunWith(RobolectricTestRunner::class)
class LocationDiagnosticsTest {

    @Test
    fun trackingSwitchAsksThenShowsTheFix() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(TrackingHost.locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(TrackingHost.locationManager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true)
        val act = Robolectric.buildActivity(ALocationProviderDiagnosticsActivity::class.java).setup().get()
        // Reads a LabelAndValueView's value text by id, so the checks compare plain strings such
        // as "true" and "false".
        fun value(id: Int) = act.findViewById<LabelAndValueView>(id).valueText.toString()
        assertEquals("false", value(R.id.lav_loc_permission_coarse))
        assertEquals("true", value(R.id.provider_available))

        // Setting isChecked fires the switch's listener; the shadow keeps the last permission
        // request it made.
        act.findViewById<SwitchCompat>(R.id.tracking_switch).isChecked = true
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(123, asked.requestCode)
        // The permissions are granted before the result is delivered, so checks made while
        // handling it see them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        act.onRequestPermissionsResult(123, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("true", value(R.id.lav_loc_permission_coarse))

        TrackingHost.fix(52.52, 13.40, 0)
        // Lets the fix's posted delivery run before the fields are read.
        ShadowLooper.idleMainLooper()
        assertEquals("GPS", value(R.id.lav_provider))
        // The message argument prints the actual location text if the check fails.
        assertTrue(value(R.id.lav_location), value(R.id.lav_location).contains("52.52"))
    }
}
