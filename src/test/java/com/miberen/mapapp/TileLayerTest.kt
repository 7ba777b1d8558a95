package com.miberen.mapapp

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TileLayerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private class OsmLayer : TiledMapLayer("https://t/", -1, "osm", ".png", 12) {
        init {
            minZoom = 2
        }
    }

    @Test
    fun tileUrlsPerScheme() {
        assertEquals("b/5/10/12.png", TileUrlBuilder.OsmUrlBuilder("b/", ".png").getTileUrl(10, 12, 5))
        assertEquals("b/3/1/6", TileUrlBuilder.TmsUrlBuilder("b/").getTileUrl(1, 1, 3))
        assertEquals("b/5/12/10", TileUrlBuilder.ZyxUrlBuilder("b/").getTileUrl(10, 12, 5))
        assertEquals("b?x=1&y=2&z=3&k", TileUrlBuilder.GoogleUrlBuilder("b?", "&k").getTileUrl(1, 2, 3))
        assertEquals("b/a213.jpeg", TileUrlBuilder.BingUrlBuilder("b/a{quadkey}.jpeg", null, true).getTileUrl(3, 5, 3))
        assertEquals("b/0321?g=1", TileUrlBuilder.BingUrlBuilder("b/", "?g=1").getTileUrl(5, 6, 4))
        assertEquals("", TileUrlBuilder.BingUrlBuilder.quadKey(0, 0, 0))
    }

    @Test
    fun layerUrlsAndPathsFollowZoomRange() {
        val layer = OsmLayer()
        assertEquals("https://t/5/10/12", layer.tileUrlOrEmpty(10, 12, 5))
        assertEquals("", layer.tileUrlOrEmpty(0, 0, 1))
        assertEquals("", layer.tileUrlOrEmpty(0, 0, 13))
        val tile = Tile(layer, 1, 2, 3)
        assertEquals("tilecache/osm/3/1/2.png", layer.cachePath(1, 2, 3))
        assertEquals(java.io.File(tmp.root, "tilecache/osm/3/1/2.png"), tile.getTileFile(tmp.root))
    }

    @Test
    fun loaderReadsTileFileIntoMemoryAndReportsMissingFiles() {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = LocalCacheLayer()
        layer.initialize(ctx, TiledMapLayer.LayerConfig("", "local", "loc", ".png", 0, 18, 256, true, false, tmp.root.path), null)
        val present = Tile(layer, 1, 2, 3)
        val f = java.io.File(tmp.root, "3/1/2.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val results = ArrayBlockingQueue<Pair<Int, Tile>>(4)
        val cb = object : TileCallback {
            override fun handleMessage(type: Int, tile: Tile) {
                results.add(type to tile)
            }
        }
        val loader = TileLoader(TileLoader.Config(ctx, 4, tmp.root, tmp.newFolder(), cb))
        assertNull(loader.loadTile(ctx, present))
        assertEquals(1 to present, results.poll(5, TimeUnit.SECONDS))
        assertNotNull(loader.loadTile(ctx, present)!!.bitmap)

        val missing = Tile(layer, 9, 9, 3)
        assertNull(loader.loadTile(ctx, missing))
        assertEquals(2 to missing, results.poll(5, TimeUnit.SECONDS))
        // The request ended: asking again reads the file again.
        assertNull(loader.loadTile(ctx, missing))
        assertEquals(2 to missing, results.poll(5, TimeUnit.SECONDS))
        loader.release()
    }
}
