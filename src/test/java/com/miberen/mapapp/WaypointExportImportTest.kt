package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import app.geo.ContentUriHelper
import java.io.File
import android.os.Looper
import android.widget.Button
import android.widget.RadioButton
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ExportFormatDialog
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import androidx.preference.PreferenceManager
import model.Waypoint
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import waypoints.WaypointRepository

/**
 * The details screen exports its waypoint in each format it offers for import (GPX, KML, KMZ)
 * and offers the file to open; opened in the app's import, each file brings the waypoint back.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointExportImportTest {

    @After
    fun close() = WaypointRepository.close()

    // FileProvider keeps each authority's roots in a static cache, which would still hold an
    // earlier test's app directories
    @Before
    fun freshFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun exportedKmlImportsAgain() {
        val app = RuntimeEnvironment.getApplication()
        val repo = WaypointRepository.getInstance(app)
        // the map screen, shown before, left its layer for the mini map
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 1).commit()
        val id = repo.insertWaypointRecord(Waypoint("Hut", 47.1, 11.2, 1000L))
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", id)).setup().get()

        // each format the dialog offers for a file, shared, then opened in the import
        for ((n, format) in listOf("GPX", "KML", "KMZ").withIndex()) {
            act.onOptionsItemSelected(RoboMenuItem(5))
            shadowOf(Looper.getMainLooper()).idle()
            val dlg = act.supportFragmentManager.fragments.filterIsInstance<ExportFormatDialog>().single().requireView()
            val formats = dlg.findViewById<RecyclerView>(R.id.recyclerview)
            formats.measure(0, 0); formats.layout(0, 0, 480, 800)
            (0 until formats.childCount).map { formats.getChildAt(it) as RadioButton }.first { it.text.startsWith(format) }.performClick()
            dlg.findViewById<Button>(R.id.bt_share).performClick()
            var chooser: Intent? = null
            idleUntil { shadowOf(act).nextStartedActivity?.also { chooser = it } != null }
            val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, view.action)

            // the file picked in the import (ImportSwitchActivity hands it on as GeoItems)
            val file = File(ContentUriHelper.getExportDir(app), view.data!!.lastPathSegment!!)
            val import = Robolectric.buildActivity(ImportGeoDataActivity::class.java,
                Intent(app, ImportGeoDataActivity::class.java).setData(Uri.fromFile(file))).setup().get()
            idleUntil { import.isFinishing }
            val copies = repo.queryWaypoints("name=? AND itemType<>1", arrayOf("Hut"))
            assertEquals(format, n + 2, copies.size)
            assertEquals(47.1, copies.last().latitude, 1e-6)
            assertEquals(11.2, copies.last().longitude, 1e-6)
        }
    }
}
