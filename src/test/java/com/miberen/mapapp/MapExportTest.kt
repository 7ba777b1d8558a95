package com.miberen.mapapp

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * From the options menu: the map saved as PNG (item 16) is a picture of the map view, written to
 * render.png in the app's cache, and a toast names the file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapExportTest {

    @Before
    fun device() = MapScreenHost.offlineDevice()

    @Test
    fun savedPngShowsTheMap() {
        val map = MapScreenHost.startMap().get()
        val file = File(map.cacheDir, "render.png")
        val item = MapScreenHost.optionsMenu(map).findItem(16)
        assertEquals("Save map as PNG", item.title.toString())
        map.onOptionsItemSelected(item)
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertNotNull(png)
        assertEquals(map.mapView.width, png.width)
        assertEquals(map.mapView.height, png.height)
        assertEquals(MapScreenHost.EMPTY, png.getPixel(png.width / 2, png.height / 2))
        assertEquals("Rendered map to " + file.absolutePath, ShadowToast.getTextOfLatestToast())
    }
}
