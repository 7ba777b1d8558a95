package com.miberen.mapapp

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
        val ne = v.screenToGeoPoint(512f, 0f, GeoPoint())!!
        assertEquals(90.0, ne.longitude, 1e-9)
        assertEquals(66.51326, ne.latitude, 1e-5)

        val p = v.geoToScreenPoint(66.51326044311186, 90.0, ScreenPoint(), true)!!
        assertEquals(512f, p.x, 1e-3f)
        assertEquals(0f, p.y, 1e-3f)
    }

    @Test
    fun pointsAcrossTheAntimeridianTakeTheNearerWorldCopy() {
        // Centre at 170 E: -170 lies 20 degrees (56.9 px) east, not 340 degrees west.
        val v = view(0.0, 170.0, 2)
        val p = v.geoToScreenPoint(0.0, -170.0, ScreenPoint(), true)!!
        assertEquals(256f + 1024f * 20f / 360f, p.x, 1e-3f)
        val back = v.screenToGeoPoint(p.x, p.y, GeoPoint())!!
        assertEquals(190.0, back.longitude, 1e-4)
    }
}
