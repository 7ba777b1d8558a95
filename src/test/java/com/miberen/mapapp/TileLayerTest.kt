/*
 * Checks tile addressing and loading: each URL builder's tile scheme, a layer's zoom limits and
 * cache paths, TileLoader reading a file and downloading from a local HttpServer, and MBTiles and
 * tile-folder layers deriving zoom range and bounds from their data. The loader tests share one
 * pattern. The first loadTile returns null, and the result arrives later through TileCallback,
 * pushed into an ArrayBlockingQueue that the test polls with a timeout; a second loadTile then
 * returns the tile with its bitmap. Type 1 comes with a tile that was found or fetched, type 2
 * with one that was not.
 */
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
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TileLayerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A layer named osm whose URL methods return an empty string above zoom 12 and, because of
     * init, below zoom 2.
     */
    private class OsmLayer : TiledMapLayer("https://t/", -1, "osm", ".png", 12) {
        init {
            minZoom = 2
        }
    }

    @Test
    fun tileUrlsPerScheme() {
        // Builders take x, y, zoom: here 10, 12, 5 becomes zoom/x/y plus the extension.
        assertEquals("b/5/10/12.png", TileUrlBuilder.OsmUrlBuilder("b/", ".png").getTileUrl(10, 12, 5))
        // TMS counts rows from the south: at zoom 3 there are 8 rows, so y = 1 becomes 8 - 1 - 1 =
        // 6.
        assertEquals("b/3/1/6", TileUrlBuilder.TmsUrlBuilder("b/").getTileUrl(1, 1, 3))
        assertEquals("b/5/12/10", TileUrlBuilder.ZyxUrlBuilder("b/").getTileUrl(10, 12, 5))
        assertEquals("b?x=1&y=2&z=3&k", TileUrlBuilder.GoogleUrlBuilder("b?", "&k").getTileUrl(1, 2, 3))
        // Quadkey digits run from the top bit down, each digit being x bit + 2 × y bit. x = 3
        // (011) and y = 5 (101) give 0+2, 1+0 and 1+2, so 213, which takes the place of {quadkey}.
        assertEquals("b/a213.jpeg", TileUrlBuilder.BingUrlBuilder("b/a{quadkey}.jpeg", null, true).getTileUrl(3, 5, 3))
        // Without a placeholder the quadkey follows the base: x = 5 (0101) and y = 6 (0110) give
        // 0, 3, 2, 1, and the suffix comes after.
        assertEquals("b/0321?g=1", TileUrlBuilder.BingUrlBuilder("b/", "?g=1").getTileUrl(5, 6, 4))
        // Zoom 0 has no bits, so the key is empty.
        assertEquals("", TileUrlBuilder.BingUrlBuilder.quadKey(0, 0, 0))
    }

    @Test
    fun layerUrlsAndPathsFollowZoomRange() {
        val layer = OsmLayer()
        // The tile URL leaves out the .png extension that the cache path carries.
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
        // The local layer's folder is tmp.root itself, and its files sit at zoom/x/y.png with no
        // tilecache prefix.
        val f = java.io.File(tmp.root, "3/1/2.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val results = ArrayBlockingQueue<Pair<Int, Tile>>(4)
        val cb = object : TileCallback {
            override fun handleMessage(type: Int, tile: Tile) {
                results.add(type to tile)
            }
        }
        val loader = TileLoader(TileLoader.Config(ctx, 4, tmp.root, tmp.newFolder(), cb))
        // The call returns null first; the read is reported later through the callback.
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

    @Test
    fun loaderDownloadsMissingTileIntoCache() {
        val ctx = RuntimeEnvironment.getApplication()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val requested = ArrayBlockingQueue<String>(4)
        // Port 0 lets the system pick a free port, which is read back via server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same PNG; the path is queued so the test can check which URL was
        // built.
        server.createContext("/") { ex ->
            requested.add(ex.requestURI.path)
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val layer = object : TiledMapLayer("http://127.0.0.1:${server.address.port}/", -1, "web", ".png", 18) {
                // The default URL has no extension (see tileUrlOrEmpty above); appending
                // tileSuffix() makes the request /4/5/6.png.
                override fun createTileUrl(x: Long, y: Long, zoomLevel: Int) = super.createTileUrl(x, y, zoomLevel) + tileSuffix()
            }
            val results = ArrayBlockingQueue<Int>(4)
            val cb = object : TileCallback {
                override fun handleMessage(type: Int, tile: Tile) {
                    results.add(type)
                }
            }
            val loader = TileLoader(TileLoader.Config(ctx, 4, tmp.root, tmp.newFolder(), cb))
            val tile = Tile(layer, 5, 6, 4)
            assertNull(loader.loadTile(ctx, tile))
            assertEquals(1, results.poll(10, TimeUnit.SECONDS))
            assertEquals("/4/5/6.png", requested.poll())
            assertNotNull(loader.loadTile(ctx, tile)!!.bitmap)
            // The download is stored under the same tilecache/name/zoom/x/y layout that cachePath
            // gives.
            assertEquals(true, java.io.File(tmp.root, "tilecache/web/4/5/6.png").exists())

            // Offline, a missing tile is only reported missing.
            loader.setOffline(true)
            assertNull(loader.loadTile(ctx, Tile(layer, 1, 1, 4)))
            assertEquals(2, results.poll(10, TimeUnit.SECONDS))
            loader.release()
        } finally {
            // finally stops the server even when an assertion fails; stop(0) does not wait for
            // open exchanges.
            server.stop(0)
        }
    }

    /** Offline, a layer whose tile server has not answered yet draws the tiles in its cache. */
    @Test
    fun layerWaitingForItsServerReadsItsCachedTiles() {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
        assertEquals(false, layer.isReady())
        val results = ArrayBlockingQueue<Int>(4)
        val loader = TileLoader(TileLoader.Config(ctx, 4, tmp.root, tmp.newFolder(), object : TileCallback {
            override fun handleMessage(type: Int, tile: Tile) {
                results.add(type)
            }
        }))
        loader.setOffline(true)
        val tile = Tile(layer, 34, 22, 6)
        // Writing a PNG to the loader's own file for this tile fills the cache before loading.
        loader.getTileFile(tile)!!.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNull(loader.loadTile(ctx, tile))
        assertEquals(1, results.poll(5, TimeUnit.SECONDS))
        assertNotNull(loader.loadTile(ctx, tile)!!.bitmap)
        loader.release()
    }

    @Test
    fun mbtilesLayerTakesTheZoomRangeOfItsFile() {
        val f = tmp.newFile("z5.mbtiles")
        // newFile only reserves a unique name; the empty file is removed so SQLite creates the
        // database there.
        f.delete()
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // Metadata values are text; bounds follows the MBTiles order west,south,east,north.
            for ((k, v) in listOf("minzoom" to "5", "maxzoom" to "6", "bounds" to "11.4,48.0,11.7,48.2"))
                db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
        }
        val layer = MBTilesTCInfo()
        layer.initialize(RuntimeEnvironment.getApplication(), FileBasedMapLayer.FileConfig(f.path, "z5"), null)
        assertEquals(5, layer.minZoom)
        assertEquals(6, layer.maxZoom)
    }

    @Test
    fun mbtilesLayerWithoutBoundsCoversTheRowsOfItsTiles() {
        val f = tmp.newFile("rows.mbtiles")
        f.delete()
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // stored rows 2 and 5 from the south are rows 5 and 2 from the north at zoom 3
            for (row in listOf(2, 5)) db.execSQL("INSERT INTO tiles VALUES (3, 4, ?, x'00')", arrayOf(row))
        }
        val layer = MBTilesTCInfo()
        layer.initialize(RuntimeEnvironment.getApplication(), FileBasedMapLayer.FileConfig(f.path, "rows"), null)
        val box = layer.getBounds()
        val m = MercatorProjection()
        // The north edge is the top of northern row 2; the south edge is the bottom of row 5,
        // which is the top of row 6.
        assertEquals(m.rowToLat(2, 3, 256), box.north, 1e-9)
        assertEquals(m.rowToLat(6, 3, 256), box.south, 1e-9)
    }

    /** a tile folder saved from its screen takes its zoom levels and the area of its tiles. */
    @Test
    fun tileFolderLayerTakesItsZoomLevelsAndArea() {
        val dir = tmp.newFolder("tiles")
        // Empty tile files at zoom 7, column 68, rows 43 and 44.
        for (y in 43..44) java.io.File(dir, "7/68/$y.png").apply { parentFile!!.mkdirs() }.writeText("")
        // Zoom 8 has only a column folder with no files, yet it still sets the top of the zoom
        // range; column 136 = 2 × 68 covers the same area.
        java.io.File(dir, "8/136").mkdirs()
        val act = org.robolectric.Robolectric.buildActivity(AddLocalCacheLayerFragmentActivity::class.java).setup().get()
        val f = act.supportFragmentManager.findFragmentByTag("tag") as AddLocalCacheLayerFragment
        f.onFileSelected(android.net.Uri.fromFile(dir))
        val form = f.requireView() as android.view.ViewGroup
        (form.getChildAt(form.childCount - 1) as android.widget.Button).performClick()

        val repo = waypoints.LayerRepository.getInstance(act)
        val info = repo.listLayers("label=?", arrayOf("tiles")).single()
        // The layer is built from the saved record before that record is removed.
        val layer = repo.getTiledMapLayer(act, info.id)!!
        repo.removeLayer(info.id)
        BaseMapActivity.setPendingState(null) // the map would go to it next; the layer is gone
        assertEquals(7, layer.minZoom)
        assertEquals(8, layer.maxZoom)
        val m = MercatorProjection()
        assertEquals(m.rowToLat(43, 7, 256), info.bbox!!.north, 1e-9)
        // The south edge is the bottom of row 44, which is the top of row 45.
        assertEquals(m.rowToLat(45, 7, 256), info.bbox!!.south, 1e-9)
        assertEquals(m.columnToLon(68, 7, 256), info.bbox!!.west, 1e-9)
    }
}
