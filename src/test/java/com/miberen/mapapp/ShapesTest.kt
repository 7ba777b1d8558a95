/*
 * Drives the shape screens through Robolectric. import writes GeoJSON text to a cache file, opens
 * ImportShapesActivity on that file's URI, and pumps the main looper until the screen finishes.
 * The tests then read the stored shapes back through ShapesManager.getInstance, whose instance is
 * cleared after every test. Each test first imports the same two files, so the stored names and
 * their order are known: farm.geojson first, river.geojson second.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.wizard.ImportShapesActivity
import model.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import waypoints.ShapesManager
import waypoints.StyleRepository
import java.io.File

/**
 * Shapes: a GeoJSON file opened in the shape import is stored under its file name (a file that is
 * no GeoJSON is reported as not imported), the shapes screen lists the stored shapes and a click
 * opens a shape's details, the style editor's colour strip recolours the shape's lines, and "View on
 * map" draws the shape on the map and moves the map to it.
 */
@RunWith(RobolectricTestRunner::class)
class ShapesTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = ShapesManager.clearInstance()

    /**
     * Checks cond first, then alternates a 20 ms sleep with running the main looper's due tasks
     * until cond holds or 10 s pass; on timeout it returns quietly, and the caller's next
     * assertion fails instead.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The name given here is the one the tests later expect as the shape's name; writeText
     * replaces any earlier content under that name.
     */
    private fun import(name: String, text: String) {
        val file = File(app.cacheDir, name).apply { writeText(text) }
        val act = Robolectric.buildActivity(ImportShapesActivity::class.java,
            Intent(app, ImportShapesActivity::class.java).setData(Uri.fromFile(file))).setup().get()
        idleUntil { act.isFinishing }
    }

    /**
     * farm holds a FeatureCollection with a Point and a Polygon, and river holds a bare LineString
     * geometry; GeoJSON puts longitude first in each pair.
     */
    private fun importTwo() {
        import("farm.geojson", """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"Point","coordinates":[11.2,47.1]}},
            {"type":"Feature","geometry":{"type":"Polygon","coordinates":[[[11.0,47.0],[11.1,47.0],[11.1,47.1],[11.0,47.0]]]}}]}""")
        import("river.geojson", """{"type":"LineString","coordinates":[[12.0,48.0],[12.5,48.2]]}""")
    }

    @Test
    fun importStoresShapesAndRefusesBadFile() {
        importTwo()
        // The latest toast comes from river, the second import.
        assertEquals(app.getString(R.string.shapeImported, "river.geojson"), ShadowToast.getTextOfLatestToast())
        import("bad.geojson", "this is no GeoJSON")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.importFailed)))
        val shapes = ShapesManager.getInstance(app).query(null, null)
        assertEquals(listOf("farm.geojson", "river.geojson"), shapes.map { it.name })
        // 47.1 is the Point's latitude and also the Polygon's northernmost one.
        assertEquals(47.1, shapes[0].location!!.latitude, 1e-9)
    }

    @Test
    fun shapesScreenListsShapesAndOpensDetails() {
        importTwo()
        // offline too: the list waits for its screen, not for a network
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val act = Robolectric.buildActivity(ShapeGridViewFragmentActivity::class.java).setup().get()
        lateinit var list: ListView
        // The list is captured inside the condition, so it can be used once it shows both shapes.
        idleUntil { act.findViewById<ListView>(android.R.id.list)?.also { list = it }?.count == 2 }
        // measure(0, 0) passes UNSPECIFIED specs; layout then gives the list a 480 by 800 area, so
        // it creates the row views that getChildAt returns.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        assertEquals("river.geojson", list.getChildAt(1).findViewById<TextView>(R.id.tvName).text.toString())
        list.performItemClick(list.getChildAt(1), 1, 1)
        // Robolectric records the started intent instead of launching it, so the details screen is
        // built from that intent by hand.
        val details = shadowOf(act).nextStartedActivity
        val shown = Robolectric.buildActivity(ShapeDetailsActivity::class.java, details).setup().get()
        val text = (shown.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        // The river shape holds one LineString and nothing else, matched by the format arguments
        // 0, 1, 0; the shown text serves as the failure message.
        assertTrue(text.toString(), text.contains(app.getString(R.string.shapeElements, 0, 1, 0)))
    }

    @Test
    fun styleEditorRecoloursShapeLines() {
        importTwo()
        val id = ShapesManager.getInstance(app).query("name=?", arrayOf("river.geojson")).single().id
        val act = Robolectric.buildActivity(EditGDObjectStylePropertiesWithMapActivity::class.java,
            Intent(app, EditGDObjectStylePropertiesWithMapActivity::class.java).putExtra("shapeId", id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val strip = act.findViewById<RecyclerView>(R.id.recyclerViewContourColor)
        strip.measure(0, 0); strip.layout(0, 0, 480, 100)
        strip.getChildAt(2).performClick()
        val palette = app.resources.getIntArray(R.array.colorPalette)
        // The third child clicked is expected to carry the third palette colour, index 2 in both.
        assertEquals(palette[2], StyleRepository[app].styleOf(id).strokeColor)
    }

    @Test
    fun viewOnMapShowsTheShape() {
        importTwo()
        val id = ShapesManager.getInstance(app).query("name=?", arrayOf("river.geojson")).single().id
        MapScreenHost.offlineDevice()
        val map = MapScreenHost.startMap(Intent(app, SovietMilitaryMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.vector_fts").putExtra("shapeId", id)).get()
        idleUntil { map.mapView.getMapOverlays().any { it is EditGDObjectStylePropertiesWithMapActivity.ShapeOverlay } }
        assertTrue(map.mapView.getMapOverlays().any { it is EditGDObjectStylePropertiesWithMapActivity.ShapeOverlay })
        val c = map.mapView.getMapCenter(GeoPoint())
        // The expected centre is the midpoint of the river line: latitude (48.0 + 48.2) / 2 = 48.1
        // and longitude (12.0 + 12.5) / 2 = 12.25. Both are rounded to two decimals, so 48.1004
        // becomes 4810 / 100.0 = 48.1.
        assertEquals(48.1 to 12.25, Math.round(c.latitude * 100) / 100.0 to Math.round(c.longitude * 100) / 100.0)
    }
}
