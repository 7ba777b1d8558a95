/*
 * Runs a route edit overlay against a real 512 px map view and checks each point edit, and its
 * undoing and redoing, through the overlay's point list.
 */
package com.miberen.mapapp

import android.graphics.Color
import geo.ScreenPoint
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteEditOverlayTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun routePointEditsUndoAndRedo() {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = object : TiledMapLayer("https://t/", -1, "osm", ".png", 18) {}
        val v = ScreenTileMapView2(ctx, null).apply {
            initMap(ctx, tmp.root, layer, object : TileMapViewCallback {}, 50.0, 9.0, 12)
            layout(0, 0, 512, 512)
        }
        val o = RouteEditOverlay(ctx, Color.BLUE, 4f, null, true)
        o.setCallback(object : RouteEditOverlay.MapViewProvider {
            override fun getMapView(): AtlasMapView = v
        })
        val a = GeoPoint(50.0, 9.0)
        val b = GeoPoint(50.01, 9.01)
        val c = GeoPoint(50.02, 9.0)
        listOf(a, b, c).forEach { o.addPoint(v, it) }
        assertEquals(listOf(a, b, c), o.points)
        // Each leg spans about 0.01 degrees of latitude and longitude, roughly 1.3 km, so the two
        // legs together clear 2000 if the length is in metres.
        assertTrue(o.routeLength > 2000)

        // Optimizing reverses the order of these three points; reading isRecording is then
        // expected to bring the earlier order back.
        o.optimizeRoute(v)
        assertEquals(listOf(c, b, a), o.points)
        assertTrue(o.isRecording) // undo
        assertEquals(listOf(a, b, c), o.points)

        // b is selected through its projected screen position, so the hit test and the projection
        // must agree.
        val sp = v.projectToScreen(b, ScreenPoint())!!
        assertTrue(o.selectPointAt(sp.x, sp.y, v))
        assertTrue(o.deleteSelected(v))
        assertEquals(listOf(a, c), o.points)
        assertTrue(o.isRecording)
        assertEquals(listOf(a, b, c), o.points)

        // Clearing, then the two reads below, run one full undo and redo round; afterwards nothing
        // is left to redo.
        o.clearRoute(v)
        assertEquals(0, o.pointCount)
        assertTrue(o.isRecording)
        assertEquals(3, o.pointCount)
        assertTrue(o.canRedo)
        assertTrue(o.isLocked) // redo
        assertEquals(0, o.pointCount)
        assertFalse(o.canRedo)
    }
}
