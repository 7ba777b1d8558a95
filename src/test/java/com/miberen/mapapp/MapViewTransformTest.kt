/*
 * Checks how the map view maps between screen and geo coordinates, pans on a drag and reports its
 * visible box, on a 512 by 512 view laid out without a window, so its centre pixel is (256, 256).
 * Each test builds the view through view(), which gives initMap a bare tiled layer and a callback
 * with no overrides, then reads results back through screenToGeoPoint, geoToScreenPoint and
 * getMapCenter. The expected numbers come from Web Mercator arithmetic on 256-pixel tiles.
 */
package com.miberen.mapapp

import android.view.MotionEvent
import geo.ScreenPoint
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapViewTransformTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * layout() gives the view the 512 px size that every expected coordinate assumes;
     * TemporaryFolder gives each test a fresh directory for initMap.
     */
    private fun view(lat: Double, lon: Double, zoom: Int): ScreenTileMapView2 {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = object : TiledMapLayer("https://t/", -1, "osm", ".png", 12) {}
        return ScreenTileMapView2(ctx, null).apply {
            initMap(ctx, tmp.root, layer, object : TileMapViewCallback {}, lat, lon, zoom)
            layout(0, 0, 512, 512)
        }
    }

    @Test
    fun screenAndGeoMapOntoEachOtherInMercatorPixels() {
        // Zoom 2, 256-px tiles: the world is 1024 px wide, so 256 px are 90 degrees of longitude.
        val v = view(0.0, 0.0, 2)
        val centre = v.screenToGeoPoint(256f, 256f, GeoPoint())!!
        assertEquals(0.0, centre.latitude, 1e-9)
        assertEquals(0.0, centre.longitude, 1e-9)
        // (512, 0) lies 256 px right of and above the centre. To the right, 256/1024 of 360
        // degrees is 90. Upward, 256 px is a quarter of the world height, a Mercator y of pi/2,
        // and atan(sinh(pi/2)) is 66.51326 degrees.
        val ne = v.screenToGeoPoint(512f, 0f, GeoPoint())!!
        assertEquals(90.0, ne.longitude, 1e-9)
        assertEquals(66.51326, ne.latitude, 1e-5)

        val p = v.geoToScreenPoint(66.51326044311186, 90.0, ScreenPoint(), true)!!
        assertEquals(512f, p.x, 1e-3f)
        assertEquals(0f, p.y, 1e-3f)
    }

    @Test
    fun aDragMovesTheMapWithTheFinger() {
        // Zoom 3: the world is 2048 px wide. A finger moved 128 px left and 64 px up takes the map
        // along, so the point 128 px east (22.5 degrees) and 64 px south of the centre comes under it.
        val v = view(0.0, 0.0, 3)
        val target = v.screenToGeoPoint(256f + 128f, 256f + 64f, GeoPoint())!!
        // The finger moves 64 px left and 32 px up twice, 128 by 64 in all; the centre must land
        // exactly on target, so no part of the first move may be lost.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        v.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 236f, 268f, 0))
        v.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 172f, 236f, 0))
        val c = v.getMapCenter()
        assertEquals(22.5, target.longitude, 1e-6)
        assertEquals(target.longitude, c.longitude, 1e-6)
        assertEquals(target.latitude, c.latitude, 1e-6)
    }

    @Test
    fun aDragIsNotPassedOnAsATap() {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = object : TiledMapLayer("https://t/", -1, "osm", ".png", 12) {}
        val unhandled = ArrayList<Int>()
        val v = ScreenTileMapView2(ctx, null).apply {
            initMap(ctx, tmp.root, layer, object : TileMapViewCallback {
                // Records the action of every event the view hands back as unhandled; a down, move
                // and up must leave this list empty.
                override fun onUnhandledTouch(e: MotionEvent) { unhandled.add(e.action) }
            }, 0.0, 0.0, 3)
            layout(0, 0, 512, 512)
        }
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        v.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 236f, 268f, 0))
        v.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 236f, 268f, 0))
        assertEquals(emptyList<Int>(), unhandled)
    }

    @Test
    fun pointsAcrossTheAntimeridianTakeTheNearerWorldCopy() {
        // Centre at 170 E: -170 lies 20 degrees (56.9 px) east, not 340 degrees west.
        val v = view(0.0, 170.0, 2)
        // 20/360 of 1024 px is 56.89, so x is about 312.89. Mapping back yields 190 rather than
        // -170, so the longitude stays on the side of the 170 E centre.
        val p = v.geoToScreenPoint(0.0, -170.0, ScreenPoint(), true)!!
        assertEquals(256f + 1024f * 20f / 360f, p.x, 1e-3f)
        val back = v.screenToGeoPoint(p.x, p.y, GeoPoint())!!
        assertEquals(190.0, back.longitude, 1e-4)
    }

    @Test
    fun theVisibleBoxOfAMapTurnedWithTheHeadingHoldsTheWholeView() {
        // Overlays (the live track) skip what lies outside this box; a turned map's corners all
        // lie in it.
        val v = view(52.5, 13.4, 12)
        // At 45 degrees a corner lies 256 times root two, about 362 px, from the centre, beyond
        // the 256 px half width of an unturned view, so the box has to widen to pass. The view is
        // drawn once before the box is read.
        v.setHeading(45f, false)
        v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(512, 512, android.graphics.Bitmap.Config.ARGB_8888)))
        val box = v.getVisibleBoundingBox(model.BoundingBox())
        for ((x, y) in listOf(0f to 0f, 512f to 0f, 0f to 512f, 512f to 512f)) {
            val corner = v.screenToGeoPoint(x, y, GeoPoint())!!
            org.junit.Assert.assertTrue("$x,$y", box.contains(corner.latitude, corner.longitude))
        }
    }
}
