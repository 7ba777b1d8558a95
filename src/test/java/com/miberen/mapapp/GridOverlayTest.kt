package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.preference.PreferenceManager
import app.geo.CoordConverter
import app.geo.CoordTuple
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class GridOverlayTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** Records what the grid draws. */
    private class Recorder : Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)) {
        val lines = ArrayList<FloatArray>()
        val dots = ArrayList<FloatArray>()
        val texts = ArrayList<String>()
        override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) {
            lines.add(floatArrayOf(x0, y0, x1, y1))
        }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            dots.add(floatArrayOf(cx, cy))
        }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts.add(text)
        }
    }

    private fun view(lat: Double, lon: Double, zoom: Int): ScreenTileMapView2 {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = object : TiledMapLayer("https://t/", -1, "osm", ".png", 18) {}
        return ScreenTileMapView2(ctx, null).apply {
            initMap(ctx, tmp.root, layer, object : TileMapViewCallback {}, lat, lon, zoom)
            layout(0, 0, 512, 512)
        }
    }

    private fun draw(grid: GridOverlay, v: ScreenTileMapView2) = Recorder().also { grid.draw(it, v, null) }

    /** How many pixel columns and rows of the drawn map view a line crosses from edge to edge. */
    private fun edgeToEdgeLines(v: View): Pair<Int, Int> {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val px = IntArray(v.width * v.height).also { b.getPixels(it, 0, v.width, 0, 0, v.width, v.height) }
        val drawn = { x: Int, y: Int -> px[y * v.width + x] != MapScreenHost.EMPTY }
        return (0 until v.width).count { x -> (0 until v.height).all { y -> drawn(x, y) } } to
            (0 until v.height).count { y -> (0 until v.width).all { x -> drawn(x, y) } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theMapScreenDrawsTheGridOfItsSettings() {
        MapScreenHost.offlineDevice()
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putBoolean("cb_gridoverlay_enabled", true).commit()
        val map = MapScreenHost.startMap().get()
        val v = map.mapView
        fun show(zoom: Int, lat: Double, lon: Double): Pair<Int, Int> {
            v.zoomTo(zoom)
            v.setCenter(lat, lon)
            return edgeToEdgeLines(v)
        }
        // meridians cross the map from top to bottom, parallels from left to right
        for (zoom in intArrayOf(1, 5, 10)) {
            val (cols, rows) = show(zoom, 50.3, 9.3)
            assertTrue("lat/lon grid at zoom $zoom: $cols columns, $rows rows", cols > 0 && rows > 0)
        }
        prefs.edit().putString("list_gridoverlay_type", "utm").commit()
        val grid = map.moduleProvider!!.getOverlay(12) as GridOverlay
        // zoom 5: the borders of zone 32 (6 and 12 E) and band U (48 N) with the zone's label
        val (cols, rows) = show(5, 50.0, 9.0)
        assertTrue("UTM zone lines at zoom 5: $cols columns, $rows rows", cols > 0 && rows > 0)
        assertTrue("32U" in draw(grid, v).texts)
        // zoom 8, beside the border at 12 E: the border, the dots of zone 32 and their eastings
        // and northings (5 500 000 m and more)
        assertTrue(show(8, 49.0, 11.8).first > 0)
        val utm = draw(grid, v)
        assertTrue(utm.dots.isNotEmpty())
        assertTrue(utm.texts.toString(), utm.texts.any { it.filter(Char::isDigit).length == 6 })
        assertTrue(utm.texts.toString(), utm.texts.any { it.filter(Char::isDigit).length == 7 })
    }

    @Test
    fun utmZoneBordersAndLabelsThenGraticuleAfterTypeSwitch() {
        val v = view(50.0, 9.0, 5)
        val grid = GridOverlay(RuntimeEnvironment.getApplication(), GridOverlay.CoordinateSystem.UTM)
        val utm = draw(grid, v)
        // Zone 32 runs from 6 to 12 degrees east: both borders are drawn as meridians.
        for (lon in doubleArrayOf(6.0, 12.0)) {
            val x = v.toMapPoint(50.0, lon, geo.ScreenPoint(), true)!!.x
            assertTrue("border at $lon", utm.lines.any { abs(it[0] - x) < 1f && abs(it[2] - x) < 1f })
        }
        assertTrue(utm.texts.toString(), "32U" in utm.texts)
        assertTrue("0U" !in utm.texts)

        grid.type = GridOverlay.CoordinateSystem.LATLON
        val ll = draw(grid, v)
        assertTrue(ll.lines.isNotEmpty())
        assertTrue(ll.texts.none { it.endsWith("U") })
        assertTrue(ll.texts.all { it.endsWith("°") })
    }

    @Test
    fun utmDotsSitOnRoundEastingsAndNorthingsOfTheCentreZone() {
        val v = view(50.0, 9.0, 12)
        val rec = draw(GridOverlay(RuntimeEnvironment.getApplication(), GridOverlay.CoordinateSystem.UTM), v)
        assertTrue(rec.dots.isNotEmpty())
        val conv = CoordConverter()
        val t = CoordTuple()
        val gp = GeoPoint()
        val mPerPx = 40075016.0 * Math.cos(Math.toRadians(50.0)) / (256 shl 12)
        for (d in rec.dots) {
            v.screenToGeoPoint(d[0], d[1], gp)
            conv.toUtm(gp.latitude, gp.longitude, t)
            assertEquals(32, t.zoneNumber)
            // The dot grid steps are 1/2/5 x 10^n metres; every dot lies on a whole 100 m.
            val e = t.easting % 100.0
            val n = t.northing % 100.0
            assertTrue("easting ${t.easting}", minOf(e, 100 - e) < 2 * mPerPx)
            assertTrue("northing ${t.northing}", minOf(n, 100 - n) < 2 * mPerPx)
        }
    }

    @Test
    fun graticuleAtZoom1HasParallelsAndLabelsAtWholeStepsWithinTheLimits() {
        // the phone's screen, on which zoom 1 is above the coarse levels
        val v = view(50.0, 9.0, 1).apply { layout(0, 0, 320, 470) }
        val rec = draw(GridOverlay(RuntimeEnvironment.getApplication(), GridOverlay.CoordinateSystem.LATLON), v)
        val gp = GeoPoint()
        val parallels = rec.lines.filter { abs(it[1] - it[3]) < 1f && abs(it[0] - it[2]) > 100f }
        assertTrue(parallels.isNotEmpty())
        for (l in parallels) {
            v.screenToGeoPoint(l[0], l[1], gp)
            // a whole step of 10 degrees or more, not one counted from the 85 degree limit
            assertTrue("parallel at ${gp.latitude}", abs(gp.latitude - Math.round(gp.latitude / 10.0) * 10.0) < 1.0)
        }
        // the parallels' labels, drawn after the meridians', name those lines
        assertEquals(rec.texts.toString(), listOf("-50°", "0°", "50°"), rec.texts.takeLast(3))
    }

    @Test
    fun utmAtZoom8MarksBothZonesOfTheBorderWithSpacedDotsAndEastings() {
        val v = view(52.5, 12.03, 8)
        val rec = draw(GridOverlay(RuntimeEnvironment.getApplication(), GridOverlay.CoordinateSystem.UTM), v)
        val border = v.toMapPoint(52.5, 12.0, geo.ScreenPoint(), true)!!.x
        // the zone to the west of the border gets the centre zone's marks too
        assertTrue(rec.dots.any { it[0] < border - 5 } && rec.dots.any { it[0] > border + 5 })
        // a dot grid, not a carpet: neighbouring dots are some way apart
        val dots = rec.dots.distinctBy { it.toList() }
        val near = dots.minOf { d -> dots.filter { it !== d }.minOf { Math.hypot((it[0] - d[0]).toDouble(), (it[1] - d[1]).toDouble()) } }
        assertTrue("dots $near px apart", near >= 20)
        // eastings (6 digits) and northings (7 digits)
        assertTrue(rec.texts.toString(), rec.texts.count { it.length == 6 && it.all(Char::isDigit) } >= 2)
        assertTrue(rec.texts.toString(), rec.texts.any { it.length == 7 && it.all(Char::isDigit) })
    }
}
