package com.miberen.mapapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.featureinfo.FeatureInfoFragment2
import app.geocode.PhotonReverseGeocoder
import app.overlay.WaypointLabelOverlay
import model.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StandInServer
import waypoints.WaypointRepository
import java.time.Duration

/**
 * A long press on the map (with long-press marking on) opens the point's sheet, whose Save
 * opens the waypoint dialog that stores it there under the sheet's address of the point; add-waypoint mode's Add stores one at the map
 * centre.
 */
@RunWith(RobolectricTestRunner::class)
class AddWaypointOnMapTest {

    @After
    fun close() = WaypointRepository.close()

    @Test
    fun longPressSheetSavesThePointAndAddModeTheCentre() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // the device is offline: no address lookup for the centre's waypoint
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java)))
        val mapCtl = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup()
        val map = mapCtl.get()
        ShadowLooper.idleMainLooper()

        // online (the app's callbacks untold), with the sheet's address lookup on: press and hold on the map
        StandInServer.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.fetch_loc", true).commit()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // the stand-in's first answer for the geocoder's host may take longer than its timeouts allow
        MapScreenHost.await { PhotonReverseGeocoder().reverseGeocode(48.2, 16.37) != null }
        val x = map.mapView.width / 3f
        val y = map.mapView.height / 3f
        val finger = map.mapView.screenToWorld(x, y, GeoPoint())!!
        val t = SystemClock.uptimeMillis()
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the finger's lift places no second point: the marker, in the map's centre, is the finger's point
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val point = map.mapView.getMapCenter()
        assertEquals(finger.latitude, point.latitude, 1e-5)
        assertEquals(finger.longitude, point.longitude, 1e-5)
        val sheet = map.supportFragmentManager.fragments.filterIsInstance<FeatureInfoFragment2>().single()
        val address = PhotonReverseGeocoder().reverseGeocode(point.latitude, point.longitude)!!
        MapScreenHost.await { sheet.requireView().findViewById<TextView>(R.id.tv_name).text.toString() == address }
        cm.setActiveNetworkInfo(null)
        sheet.requireView().findViewById<Button>(R.id.bt_save).performClick()
        val add = shadowOf(map).nextStartedActivity
        assertEquals(AddWaypointFromMapActivity::class.java.name, add.component!!.className)

        val addAct = Robolectric.buildActivity(AddWaypointFromMapActivity::class.java, add).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val repo = WaypointRepository.getInstance(app)
        val saved = repo.getWaypoint(repo.queryWaypoints("1=1", arrayOf()).single().id)!!
        assertEquals(point.latitude, saved.latitude, 1e-6)
        assertEquals(point.longitude, saved.longitude, 1e-6)
        assertEquals(address, saved.name)
        assertEquals(true, addAct.isFinishing)
        // back on the map the marker gives way to the saved waypoint
        mapCtl.pause().resume()
        val repo2 = WaypointRepository.getInstance(app)
        assertFalse(map.getOverlayManager()!!.hasOverlay(24))
        assertTrue((map.getOverlayManager()!!.getOverlay(2) as WaypointLabelOverlay).getWaypoints().any { it.id == saved.id })

        // add-waypoint mode: Add stores the map centre (offline: without an address lookup)
        map.mapView.moveMap(48.2, 16.37)
        map.gestureHandler!!.startAddWaypointMode()
        val mode = map.gestureHandler!!.selectionActionMode!!
        // a pan (a drag, a key) moves the centre, and the title shows the centre that Add stores
        map.mapView.panBy(100f, 50f)
        val moved = map.mapView.getMapCenter()
        assertEquals(CoordFormatProvider.createFromDefaultPrefs(map).formatCoordinate(moved, "\n").lines(),
            listOf(mode.title.toString(), mode.subtitle.toString()))
        mode.menu.performIdentifierAction(1, 0)
        ShadowLooper.idleMainLooper()
        val centre = repo2.queryWaypoints("_id<>?", arrayOf(saved.id.toString())).single()
        assertEquals(moved.latitude, centre.latitude, 1e-6)
        assertEquals(moved.longitude, centre.longitude, 1e-6)
    }
}
