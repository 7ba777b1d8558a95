package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import geo.ScreenPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

/**
 * The map screen started offline (the licence check skips itself) has no tiles of its base
 * layer, whose tile server is asked online only; when the network is back the layer asks again
 * and its tiles are drawn. The zoom buttons change the zoom, and centre and zoom are kept across
 * a restart; an arrow key pans the map at once; the key L opens the legend drawer, which shows the
 * base layer's legend.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {

    @Before
    fun device() = MapScreenHost.offlineDevice()

    private fun centrePixel(v: View, x: Int = v.width / 2, y: Int = v.height / 2): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(x, y)
    }

    @Test
    fun baseLayerTilesAreDrawnOnceTheNetworkIsBack() {
        StandInServer.start()
        val map = MapScreenHost.startMap().get()
        val grey = centrePixel(map.mapView)
        assertEquals(MapScreenHost.EMPTY, grey)
        assertFalse(map.mapView.tiledMapLayer!!.isReady())

        MapScreenHost.networkBack()
        assertTrue(MapScreenHost.await { centrePixel(map.mapView) != grey })
        assertTrue(map.mapView.tiledMapLayer!!.isReady())
        assertFalse(map.isFinishing)
        // turned (track up), the tiles reach the view's corners: no map background shows there
        map.mapView.setMapRotation(45f)
        assertTrue(MapScreenHost.await { centrePixel(map.mapView, 0, 0) !in listOf(grey, 0xFFE0E0E0.toInt()) })
    }

    @Test
    fun zoomButtonsZoomAndCentreAndZoomSurviveARestart() {
        val ctrl = MapScreenHost.startMap()
        val map = ctrl.get()
        val zoom = map.mapView.zoomLevel
        val buttons = map.findViewById<ViewGroup>(R.id.zoomControls)
        buttons.getChildAt(0).performClick()
        assertEquals(zoom + 1, map.mapView.zoomLevel)
        buttons.getChildAt(2).performClick()
        buttons.getChildAt(2).performClick()
        assertEquals(zoom - 1, map.mapView.zoomLevel)
        buttons.getChildAt(0).performClick()
        buttons.getChildAt(0).performClick()
        buttons.getChildAt(0).performClick()
        map.mapView.setCenter(48.5, 11.25)
        ctrl.pause().stop().destroy()

        val again = MapScreenHost.startMap().get()
        assertEquals(zoom + 2, again.mapView.zoomLevel)
        val c = again.mapView.getMapCenter()
        assertEquals(48.5, c.latitude, 1e-4)
        assertEquals(11.25, c.longitude, 1e-4)
    }

    @Test
    fun theFirstArrowKeyPanMovesTheMapEastAndRedrawsIt() {
        val v = MapScreenHost.startMap().get().mapView
        val lon = v.getMapCenter().longitude
        shadowOf(v).clearWasInvalidated()
        (v.context as BaseMapActivity).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(v.getMapCenter().longitude > lon)
        assertTrue(shadowOf(v).wasInvalidated())
    }

    @Test
    fun keyLOpensTheLegendDrawerWithTheBaseLayersLegend() {
        val map = MapScreenHost.startMap().get()
        map.onKeyDown(KeyEvent.KEYCODE_L, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L))
        val legend = map.supportFragmentManager.findFragmentById(R.id.mapLegend)!!
        // the screen's frames are drawn meanwhile, as on a device: they move the drawer open
        val frame = Bitmap.createBitmap(map.window.decorView.width, map.window.decorView.height, Bitmap.Config.ARGB_8888)
        assertTrue(MapScreenHost.await {
            map.window.decorView.draw(Canvas(frame))
            legend.childFragmentManager.fragments.any { it is SovietMapDocsFragment }
        })
    }

    @Test
    fun theScaleBarShowsInsideTheMapAndFollowsTheZoom() {
        val map = MapScreenHost.startMap().get()
        val root = map.window.decorView
        // where the whole window is drawn, the scale's text: its length and where it stands, and the bar's length
        fun scale(): Triple<String, Float, Float> {
            var found: Pair<String, Float>? = null
            var bar = 0f
            root.draw(object : Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) {
                    if (Regex("\\d+ (k?m|mi|ft)").matches(text)) found = text to y
                }
                override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: android.graphics.Paint) {
                    if (y0 == y1) bar = maxOf(bar, x1 - x0)
                }
            })
            return Triple(found!!.first, found!!.second, bar)
        }
        val (far, y, bar) = scale()
        assertTrue("scale at $y in a map ${map.mapView.height} px high", y > 0 && y < map.mapView.height)
        assertTrue("a bar of $bar px", bar >= 40)
        map.mapView.zoomTo(map.mapView.zoomLevel + 3)
        assertTrue(far + " at every zoom", scale().first != far)
        // with Imperial units chosen the bar is in miles
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(map)
        prefs.edit().putString("cb_units_list", "2").commit()
        assertTrue(scale().first, scale().first.endsWith(" mi"))
        prefs.edit().putString("cb_units_list", "1").commit()
    }

    @Test
    fun aPointOnATurnedMapIsDrawnOnItsPlaceInTheWindow() {
        val map = MapScreenHost.startMap().get()
        val v = map.mapView
        val centre = v.getMapCenter()
        v.setMapRotation(45f)
        // the whole window is drawn, the map view below the toolbar: the map's centre stays the view's centre
        val root = map.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        val p = v.geoToScreenPoint(centre.latitude, centre.longitude, ScreenPoint(), true)!!
        assertEquals(v.width / 2f, p.x, 1f)
        assertEquals(v.height / 2f, p.y, 1f)
    }

    @Test
    fun theScaleBarShowsAgainWhenTheOpacitySliderCloses() {
        val map = MapScreenHost.startMap().get()
        map.findViewById<View>(R.id.btToggleOverlayOpacity).performClick()
        map.findViewById<View>(R.id.btCloseOverlayOpacity).performClick()
        val root = map.window.decorView
        var scale = false
        root.draw(object : Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) {
                if (Regex("\\d+ k?m").matches(text)) scale = true
            }
        })
        assertTrue(scale)
    }
}
