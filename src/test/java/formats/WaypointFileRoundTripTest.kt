/*
 * Round-trips two waypoints through the GPX and KML exporters and their importers, and checks that
 * the collected waypoints equal what was written. A separate check feeds an inline GPX track to a
 * recording WaypointCollection. It confirms the order of point, segment and track callbacks, and
 * that a point without time or elevation marks the track.
 */
package formats

import android.content.Context
import app.io.WaypointCollection
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

/** Waypoint export and import: what one writer writes, its reader gives back. */
@RunWith(RobolectricTestRunner::class)
class WaypointFileRoundTripTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds fresh objects on each call, so the GPX and KML exports do not share waypoint
     * instances.
     */
    private fun waypoints(): List<Waypoint> {
        // The name and description contain XML special characters, and the coordinates have seven
        // decimals to catch loss of precision.
        val a = Waypoint("A & <B>", 52.5162751, 13.3777041, 1706711101000L)
        a.setDescription("desc \"q\"")
        a.setAltitude(34.5f)
        // The second waypoint has time -1 and no altitude.
        return listOf(a, Waypoint("Second", -33.8568, 151.2153, -1L))
    }

    /**
     * Compares with a 1e-9 tolerance on coordinates and 0.01 on altitude. Only the first waypoint
     * is checked field by field; the second only for a missing altitude and its latitude.
     */
    private fun assertSame(list: List<Waypoint>) {
        assertEquals(2, list.size)
        val a = list[0]
        assertEquals("A & <B>", a.getName())
        assertEquals("desc \"q\"", a.getDescription())
        assertEquals(52.5162751, a.getLocation().latitude, 1e-9)
        assertEquals(13.3777041, a.getLocation().longitude, 1e-9)
        assertTrue(a.hasAltitude())
        assertEquals(34.5f, a.getAltitude(), 0.01f)
        assertEquals(1706711101000L, a.getLocation().time)
        // no altitude and no time are written as absent, not as 0
        assertFalse(list[1].hasAltitude())
        assertEquals(-33.8568, list[1].getLocation().latitude, 1e-9)
    }

    @Test
    fun gpxAndKmlComeBackAsWritten() {
        val gpx = File(ctx.cacheDir, "t.gpx")
        GpxExporter("test").export(ctx, gpx, waypoints(), null)
        val fromGpx = WaypointCollector()
        GpxImporter(true).importFrom(ctx, fromGpx, gpx.inputStream(), null)
        assertSame(fromGpx.waypoints)

        val kml = File(ctx.cacheDir, "t.kml")
        // The same waypoints go through KML, so both formats must satisfy one set of checks.
        KmlExporter(ctx).export(ctx, kml, waypoints(), "doc")
        val fromKml = WaypointCollector()
        KmlImporter().importFrom(ctx, fromKml, kml.inputStream(), null)
        assertSame(fromKml.waypoints)
    }

    @Test
    fun gpxTracksReachTheCollectorInOrder() {
        val gpx = """<gpx xmlns="http://www.topografix.com/GPX/1/1"><trk><name>T</name><trkseg>
            <trkpt lat="1" lon="2"><ele>3</ele><time>2024-01-31T14:25:01Z</time></trkpt>
            <trkpt lat="1.1" lon="2.1"/></trkseg></trk></gpx>"""
        val events = ArrayList<String>()
        // Records each callback as a string, so the whole call order can be compared in a single
        // assertion.
        val col = object : WaypointCollection {
            override fun addWaypoint(wp: Waypoint) { events.add("wp") }
            override fun addTrackPoint(latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
                                       hasSpeed: Boolean, speed: Double, hasBearing: Boolean, bearing: Double) {
                // The time is logged as epoch milliseconds, or null when the point has none.
                events.add("pt $latitude $hasAltitude ${time?.time}")
            }
            override fun endSegment() { events.add("seg") }
            override fun finishTrack(name: String?, desc: String?, pointsValid: Boolean, trackValid: Boolean,
                                     special1: Boolean, special2: Boolean) { events.add("trk $name $pointsValid $trackValid") }
        }
        // The importer calls addTrackPoint once per point, then endSegment for the segment and
        // finishTrack for the track.
        GpxImporter(true).importFrom(ctx, col, gpx.byteInputStream(), null)
        // the second point has neither time nor altitude, which marks the track
        assertEquals(listOf("pt 1.0 true 1706711101000", "pt 1.1 false null", "seg", "trk T false false"), events)
    }
}
