/*
 * Writes a two-point route to GPX and reads it back with the GPX importer into a ResultCollector.
 * Name, quoted description, latitudes and the first point's label must all survive the round trip,
 * and the unlabelled point must come back without a label.
 */
package formats

import com.miberen.mapapp.xml.GpxWriter
import com.miberen.mapapp.xml.ResultCollector
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Route export and import: a route written as GPX is read back with its description and its points' names. */
@RunWith(RobolectricTestRunner::class)
class RouteGpxRoundTripTest {

    @Test
    fun aRouteComesBackAsWritten() {
        val ctx = RuntimeEnvironment.getApplication()
        val gpx = File(ctx.cacheDir, "r.gpx")
        // The label's & and < must be escaped on write and restored on read. The second point has
        // no label and must read back as null.
        val points = listOf(GeoPoint(47.0, 11.0).apply { setExtra("label", "Hut & <Inn>") }, GeoPoint(47.1, 11.1))
        GpxWriter("UTF-8").write("Pass", "Over the \"pass\"", points, gpx)
        val read = ResultCollector()
        GpxImporter(true).importFrom(ctx, read, gpx.inputStream(), null)
        val route = read.getResult().routes.single()
        assertEquals("Pass", route.name)
        assertEquals("Over the \"pass\"", route.desc)
        // Point order must be kept: 47.0, then 47.1.
        assertEquals(listOf(47.0, 47.1), route.points.map { it.latitude })
        assertEquals(listOf("Hut & <Inn>", null), route.points.map { it.getStringAttribute("label") })
    }
}
