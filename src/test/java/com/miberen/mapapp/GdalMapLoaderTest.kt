/*
 * These tests load maps with GDAL under Robolectric. The three loading tests first store a created
 * directory under the "gdal_defs_dir" preference, then build a GdalMapLoader and read loadResult,
 * getBounds and getGdalOptions. The BMP and calibration file written by oziMap are used by both
 * the loader and GdalTileExporter, and the exporter takes its options from the loader, so a
 * successful load must come first. The last test goes through LayerRepository and TileLoader: the
 * callback hands type 3 back to loadTile and queues every other type for the waiting test thread.
 */
package com.miberen.mapapp

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import model.BoundingBox
import waypoints.LayerRepository

/** Rendered maps: a file GDAL cannot read fails to load saying why, and tiles warp to their Mercator bounds. */
@RunWith(RobolectricTestRunner::class)
class GdalMapLoaderTest {

    @Test
    fun unreadableFileFailsWithEmptyBoundsAndNoOptions() {
        val app = RuntimeEnvironment.getApplication()
        val defs = File(app.filesDir, "gdal_defs").apply { mkdirs() }
        // commit() writes synchronously, so the directory setting is stored before the loader
        // below is constructed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdal_defs_dir", defs.absolutePath).commit()
        // The file is never created. The loader does its work in its constructor, because
        // loadResult is read straight away with no other call.
        val loader = GdalMapLoader(app, AGDL(app), File(app.filesDir, "missing.tif"), null)
        assertFalse(loader.loadResult.isSuccess)
        // On failure the message is non-null and names the reason, here beginning "file not
        // found".
        assertTrue(loader.loadResult.message!!.startsWith("file not found"))
        // A failed load leaves empty bounds and null options, so an exporter built from this
        // loader would get null options.
        assertTrue(loader.getBounds().isEmpty())
        assertNull(loader.getGdalOptions())
    }

    @Test
    fun tileBoundsAreMercatorLatLon() {
        val cfg = AGDL.WarpConfig("map.tif")
        // The expected bounds match tile column 1, row 0 at zoom 1. With two tiles per axis, that
        // tile is the east half in longitude (0..180) and the north half in latitude, from the
        // equator up to the Mercator limit.
        WarpConfigBuilder().fillWarpConfig(cfg, 1, 0, 1, File("t.png"), null)
        assertEquals(0.0, cfg.minX, 1e-9)
        assertEquals(180.0, cfg.maxX, 1e-9)
        assertEquals(0.0, cfg.minY, 1e-9)
        // The limit is atan(sinh(pi)) in degrees and is given here to ten digits, hence the looser
        // 1e-6 tolerance.
        assertEquals(85.0511287798, cfg.maxY, 1e-6)
        assertEquals("PNG", cfg.dstSrs)
    }

    /** A 64 x 64 red BMP calibrated to lon 10..11, lat 50..49 by its OziExplorer .map. */
    private fun oziMap(dir: File): File {
        // The 54 header bytes are a 14-byte file header plus a 40-byte info header. Each row holds
        // 64 × 3 = 192 bytes, a multiple of 4, so it needs no padding.
        val bmp = java.nio.ByteBuffer.allocate(54 + 64 * 64 * 3).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The fields are the magic "BM", the file size, a reserved 0, the pixel offset 54, the
        // info header size 40, width and height 64, one plane, 24 bits and no compression.
        bmp.put('B'.code.toByte()).put('M'.code.toByte()).putInt(bmp.capacity()).putInt(0).putInt(54)
            .putInt(40).putInt(64).putInt(64).putShort(1).putShort(24).putInt(0)
        // The remaining header fields stay zero from allocate(), so the writes jump straight to
        // the pixel data.
        bmp.position(54)
        // Pixels are stored as blue, green, red, so 0, 0, 255 is pure red. Every row is the same,
        // so the bottom-up row order of a positive height does not matter.
        repeat(64 * 64) { bmp.put(0).put(0).put(255.toByte()) }
        File(dir, "red.bmp").writeBytes(bmp.array())
        return File(dir, "red.map").apply {
            // Pixel (0,0) is tied to 50 N 10 E and pixel (64,64) to 49 N 11 E. The third point is
            // left blank.
            writeText("OziExplorer Map Data File Version 2.2\nRed\nC:\\maps\\red.bmp\n1 ,Map Code,\nWGS 84,WGS 84,0,0,WGS 84\n" +
                "Point01,xy,    0,    0,in, deg,  50, 0.0,N,  10, 0.0,E, grid, , , ,N\n" +
                "Point02,xy,   64,   64,in, deg,  49, 0.0,N,  11, 0.0,E, grid, , , ,N\n" +
                "Point03,xy,     ,     ,in, deg,    ,    ,N,    ,    ,E, grid, , , ,N\n")
        }
    }

    @Test
    fun oziMapGivesItsBoundsAndRendersTilesInside() {
        val app = RuntimeEnvironment.getApplication()
        val defs = File(app.filesDir, "gdal_defs").apply { mkdirs() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdal_defs_dir", defs.absolutePath).commit()
        val map = oziMap(app.filesDir)
        val loader = GdalMapLoader(app, AGDL(app), map, null)
        // The load succeeds only if the calibration file can be parsed and the BMP beside it can
        // be read.
        assertTrue(loader.loadResult.isSuccess)
        // North and east come from the two calibration points: 50 and 11.
        val b = loader.getBounds()
        assertEquals(50.0, b.north, 1e-6)
        assertEquals(11.0, b.east, 1e-6)

        // zoom 8: tile 135/87 covers lon 9.84..11.25, lat 48.92..49.84; the map fills its middle
        val exporter = GdalTileExporter(app, map, loader.getGdalOptions())
        val tile = File(app.filesDir, "t.png")
        // checkTileFile renders the tile into t.png and reports true once the file is written.
        assertTrue(exporter.checkTileFile(135, 87, 8, tile))
        val bm = android.graphics.BitmapFactory.decodeFile(tile.path)
        // The tile centre is near lon 10.55, lat 49.38, inside the map's 10..11 and 49..50, so it
        // is red.
        assertEquals(android.graphics.Color.RED, bm.getPixel(128, 128))
        // Pixel (2,2) sits near lon 9.85, west of the map's edge at 10, so it is left fully
        // transparent (0).
        assertEquals(0, bm.getPixel(2, 2))
    }

    /** A saved OZI layer comes back from the layer store as a base layer with its area, and its tiles render and load as the map asks. */
    @Test
    fun savedOziLayerRendersTilesForTheMap() {
        val app = RuntimeEnvironment.getApplication()
        val defs = File(app.filesDir, "gdal_defs").apply { mkdirs() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdal_defs_dir", defs.absolutePath).commit()
        val repo = LayerRepository.getInstance(app)
        // The BoundingBox arguments are in the order north, east, south, west, as the bbox check
        // below shows. The zoom range is 8 to 8. The result is null when the layer is not added,
        // so the !! fails the test then.
        val info = repo.addLocalRenderedLayer(OZIRenderedTiledMapLayer2(), oziMap(app.filesDir), "Red", true, "red", "",
            BoundingBox(50.0, 11.0, 49.0, 10.0), 8, 8, null, null)!!
        assertFalse(info.isOverlay)
        assertEquals(50.0, info.bbox!!.north, 1e-9)
        // The layer object is fetched before its record is removed, and the rest of the test uses
        // only this object.
        val layer = repo.getTiledMapLayer(app, info.id)!!
        repo.removeLayer(info.id)

        // The callback may run on another thread, so the test thread blocks on this queue for the
        // result.
        val results = LinkedBlockingQueue<Int>()
        // lateinit lets the callback refer to the loader before the assignment finishes.
        lateinit var loader: TileLoader
        loader = TileLoader(TileLoader.Config(app, 8, app.filesDir, app.cacheDir, object : TileCallback {
            // as the map view: a rendered tile file (3) is loaded again
            override fun handleMessage(type: Int, tile: Tile) {
                if (type == 3) loader.loadTile(app, tile) else results.add(type)
            }
        }))
        val tile = Tile(layer, 135, 87, 8)
        // The first request finds no rendered file, so it returns null and the rendering goes on
        // in the background.
        assertNull(loader.loadTile(app, tile))
        // Type 3 is consumed by the callback and never reaches the queue. The next message queued
        // must be 1 and must arrive within 20 s.
        assertEquals(1, results.poll(20, TimeUnit.SECONDS))
        // The second request finds the rendered file and returns its bitmap.
        assertEquals(android.graphics.Color.RED, loader.loadTile(app, tile)!!.bitmap!!.getPixel(128, 128))
        loader.release()
    }
}
