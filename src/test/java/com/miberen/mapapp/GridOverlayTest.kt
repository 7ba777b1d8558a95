package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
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
}
