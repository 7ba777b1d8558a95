package de.miberen.tilemapview.tcs

import androidx.preference.PreferenceManager
import com.miberen.mapapp.Tile
import com.miberen.mapapp.TileCallback
import com.miberen.mapapp.TileLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** A layer made from a URL template loads its tiles from the server into its cache. */
@RunWith(RobolectricTestRunner::class)
class CustomTileCacheInfoTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun layerFromUrlTemplateFetchesTilesIntoItsCache() {
        StandInServer.start()
        val ctx = RuntimeEnvironment.getApplication()
        // Points the cache root at the temporary folder, so the tile files land under
        // tmp.root/tilecache.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sdcard.cache.root", tmp.root.path).commit()
        val layer = CustomTileCacheInfo()
        layer.initialize(ctx, CustomTileCacheInfo.TileCacheInitConfig("zyx", "https://tiles.example/tile/", ".png", "Mine",
            "mine", ".png", null, 2, 16, 256, true, false), null)
        // With the "zyx" order, the arguments 10, 12, 5 appear in the URL path reversed, as
        // 5/12/10.
        assertEquals("https://tiles.example/tile/5/12/10.png", layer.getTileUrl(10, 12, 5))
        assertEquals(2, layer.minZoomLevel)

        // The callback may run off the test thread, so results go through a blocking queue and
        // poll waits up to 10 s.
        val results = ArrayBlockingQueue<Int>(4)
        val loader = TileLoader(TileLoader.Config(ctx, 8, tmp.root, tmp.newFolder(), object : TileCallback {
            override fun handleMessage(type: Int, tile: Tile) {
                results.add(type)
            }
        }))
        // Tile(layer, 1, 2, 3) is stored as tilecache/mine/3/1/2.png, so the last argument becomes
        // the first folder.
        val tile = Tile(layer, 1, 2, 3)
        assertFalse(layer.hasTile(1, 2, 3))
        loader.loadTile(ctx, tile)
        // Type 1 is what the callback reports for a tile fetched from the server.
        assertEquals(1, results.poll(10, TimeUnit.SECONDS))
        assertTrue(File(tmp.root, "tilecache/mine/3/1/2.png").length() > 0)
        assertTrue(layer.hasTile(1, 2, 3))
        // Once the file exists, a second load returns a tile with its bitmap already set.
        assertNotNull(loader.loadTile(ctx, tile)!!.bitmap)

        // a server without the tile: the request fails and nothing is cached
        val none = CustomTileCacheInfo()
        none.initialize(ctx, CustomTileCacheInfo.TileCacheInitConfig("osm", "https://tiles.example/x/", "/none", "None",
            "none", ".png", null, 0, 16, 256, true, false), null)
        loader.loadTile(ctx, Tile(none, 1, 2, 3))
        assertEquals(4, results.poll(10, TimeUnit.SECONDS))
        assertFalse(none.hasTile(1, 2, 3))
        loader.release()
    }
}
