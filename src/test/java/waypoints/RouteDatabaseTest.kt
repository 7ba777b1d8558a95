/*
 * Robolectric tests of RouteDatabase through its singleton. A GPX route is imported under a chosen
 * name, copied reversed, exported to GPX and re-imported to compare its points. Two inserted
 * routes are exported one file per route as KML and GPX, and as one JSON object. A further test
 * checks that point labels stay with their own point.
 */
package waypoints

import android.net.Uri
import app.geo.GeoDistance
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import model.GeoPoint
import model.RouteInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Routes imported from GPX, copied reversed and exported again (the route list's store). */
@RunWith(RobolectricTestRunner::class)
class RouteDatabaseTest {

    @After
    fun close() = RouteDatabase.close()

    @Test
    fun gpxRouteIsStoredCopiedReversedAndExportedAsTheSamePoints() {
        val ctx = RuntimeEnvironment.getApplication()
        val gpx = File(ctx.cacheDir, "in.gpx")
        // A waypoint plus one route, r, of three points; the import yields a single id, so the wpt
        // adds no route.
        gpx.writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
            "<wpt lat=\"1\" lon=\"1\"><name>w</name></wpt><rte><name>r</name><rtept lat=\"47.0\" lon=\"11.0\"/>" +
            "<rtept lat=\"47.01\" lon=\"11.0\"/><rtept lat=\"47.01\" lon=\"11.02\"/></rte></gpx>")
        val db = RouteDatabase.getInstance(ctx)

        // The name passed, Hike, replaces the rte's own name r; single asserts that the import
        // returned exactly one id.
        val id = db.importRouteFile(ctx, Uri.fromFile(gpx), "Hike", null, false)!!.single()
        val info = db.getRouteInfo(id)!!
        val points = db.getRoutePoints(id)
        assertEquals("Hike", info.name)
        assertEquals(3, info.pointCount)
        assertEquals(listOf(11.0, 11.0, 11.02), points.map { it.longitude })
        // The stored length must equal GeoDistance.routeLength of the stored points within 0.01.
        assertEquals(GeoDistance().routeLength(points), info.length, 0.01)

        // true gives the reversed copy: " (Reversed)" is appended, and longitudes 11.0, 11.0,
        // 11.02 read back as 11.02, 11.0, 11.0.
        val copy = db.duplicateRoute(id, true)
        assertEquals("Hike (Reversed)", db.getRouteInfo(copy)!!.name)
        assertEquals(listOf(11.02, 11.0, 11.0), db.getRoutePoints(copy).map { it.longitude })

        val out = db.exportGpx(id, ctx.cacheDir, "UTF-8")
        val again = db.importRouteFile(ctx, Uri.fromFile(out), "Again", null, false)!!.single()
        // Re-importing the exported file must give the same latitude/longitude pairs in the same
        // order.
        assertEquals(points.map { it.latitude to it.longitude }, db.getRoutePoints(again).map { it.latitude to it.longitude })

        val noRoute = File(ctx.cacheDir, "none.gpx")
        noRoute.writeText("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1\" lon=\"1\"/></gpx>")
        // A file with only a waypoint gives null, not an empty list.
        assertNull(db.importRouteFile(ctx, Uri.fromFile(noRoute), "x", null, false))
    }

    @Test
    fun routesAreExportedOneFilePerRouteInTheChosenFormatAndAsSyncJson() {
        val ctx = RuntimeEnvironment.getApplication()
        val db = RouteDatabase.getInstance(ctx)
        val a = db.insertRoutePoints(RouteInfo("North"), arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.1, 11.0)))
        val b = db.insertRoutePoints(RouteInfo("South"), arrayListOf(GeoPoint(46.0, 11.0), GeoPoint(46.1, 11.0)))
        val dir = File(ctx.cacheDir, "export").apply { mkdirs() }

        val kml = db.exportFile(ctx, ExportFormat.KML, dir, "routes", longArrayOf(a, b))
        // One file per route, named after the route rather than the base name "routes"; the call
        // returns the first route's file.
        assertEquals("North.kml", kml.name)
        assertTrue(File(dir, "South.kml").readText().contains("<kml"))
        assertEquals("North.gpx", db.exportFile(ctx, ExportFormat.GPX, dir, "routes", longArrayOf(a)).name)

        // Items follow argument order, so item 1 is South, whose second point has lat 46.1.
        val items = db.toJSON(a, b).getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals(46.1, items.getJSONObject(1).getJSONArray("points").getJSONObject(1).getDouble("lat"), 1e-9)
    }

    @Test
    fun aPointWithoutLabelIsStoredWithoutTheLabelOfThePointBefore() {
        val db = RouteDatabase.getInstance(RuntimeEnvironment.getApplication())
        val start = GeoPoint(47.0, 11.0).apply { setExtra("label", "Start") }
        val id = db.insertRoutePoints(RouteInfo("Walk"), arrayListOf(start, GeoPoint(47.1, 11.0)))
        // The second point, given no label, reads back null.
        assertEquals(listOf("Start", null), db.getRoutePoints(id).map { it.getStringAttribute("label") })
    }
}
