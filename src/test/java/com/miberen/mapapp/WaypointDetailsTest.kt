package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.squareup.picasso.PicassoProvider
import model.Waypoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import waypoints.WaypointRepository

/**
 * The details screen of a stored waypoint edits its name through the waypoint dialog, pins it,
 * adds a photo that opens full size and deletes it, and deletes the waypoint after the confirmation.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointDetailsTest {

    @After
    fun close() = WaypointRepository.close()

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun detailsEditPinAndDelete() {
        val app = RuntimeEnvironment.getApplication()
        val repo = WaypointRepository.getInstance(app)
        // the map screen, shown before, left its layer for the mini map
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 1).commit()
        val id = repo.insertWaypointRecord(Waypoint("Hut", 47.1, 11.2, 1000L))
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", id)).setup().get()
        val name = act.findViewById<TextView>(R.id.tv_name)
        assertEquals("Hut", name.text.toString())

        // a tap on the name opens the waypoint dialog; Save stores the new name and the screen shows it
        name.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        dlg.findViewById<EditText>(R.id.wp_name).setText("Upper hut")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Upper hut", repo.getWaypoint(id)!!.name)
        assertEquals("Upper hut", name.text.toString())

        act.onOptionsItemSelected(RoboMenuItem(16))
        idleUntil { repo.getWaypoint(id)!!.isPinned }
        assertTrue(repo.getWaypoint(id)!!.isPinned)

        // "Photo…": the picked image is stored with the waypoint and shown; a tap opens it full size
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the photo views load through Picasso, whose provider gives it the app's context
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // FileProvider keeps each authority's roots in a static cache, which would still hold an
        // earlier test's app directories
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        act.onOptionsItemSelected(RoboMenuItem(2))
        val picker = shadowOf(act).nextStartedActivityForResult
        val png = File(app.cacheDir, "hut.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idleUntil { repo.getPhotos(id).isNotEmpty() }
        val photo = act.supportFragmentManager.fragments.filterIsInstance<PhotoFragment>().single()
        photo.requireView().performClick()
        val view = shadowOf(act).nextStartedActivity
        assertEquals(ViewPhotoActivity::class.java.name, view.component!!.className)
        val viewer = Robolectric.buildActivity(ViewPhotoActivity::class.java, view).setup().get()
        assertEquals("Upper hut", viewer.supportActionBar!!.title)
        // "Delete photo" after the confirmation: the mini map takes the photo's place
        act.onOptionsItemSelected(RoboMenuItem(7))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { repo.getPhotos(id).isEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.supportFragmentManager.fragments.none { it is PhotoFragment })

        act.onOptionsItemSelected(RoboMenuItem(9))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { repo.getWaypoint(id) == null }
        assertNull(repo.getWaypoint(id))
        assertTrue(act.isFinishing)
    }
}
