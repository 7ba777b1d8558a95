/*
 * Runs TileLineTracer over a track at zoom 10, collecting visited tiles through a TileVisitor. It
 * checks that the walk finishes once, starts and ends in the tiles of the track's end points, and
 * only steps to neighbouring tiles. It then checks countTiles on a west-east line against a column
 * count from MercatorProjection.
 */
package com.miberen.mapapp

import geo.TileEnumerator
import model.GeoPoint
import model.GeoPoint2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class TileLineTracerTest {

    private val m = MercatorProjection()

    /**
     * Gives the tile of a point as [x, y], as a list so it compares by value with the visited
     * tiles.
     */
    private fun tile(p: GeoPoint, z: Int) = m.latLonToTileXY(p.latitude, p.longitude, z, 256, LongArray(2)).toList()

    @Test
    fun tilesAlongATrackFormAConnectedChainFromStartToEnd() {
        val a = GeoPoint(48.1, 11.3)
        val b = GeoPoint(48.9, 12.9)
        val c = GeoPoint(48.95, 12.95)
        val tiles = ArrayList<List<Long>>()
        var finished = 0
        TileLineTracer(arrayListOf<GeoPoint2>(a, b, c), 256, 0f).walkZoomRange(10, 10, object : TileEnumerator.TileVisitor {
            override fun onTile(x: Long, y: Long, zoom: Int) {
                tiles.add(listOf(x, y))
            }
            override fun onFinished() {
                finished++
            }
        })
        assertEquals(1, finished)
        assertEquals(tile(a, 10), tiles.first())
        assertEquals(tile(c, 10), tiles.last())
        // Each tile touches the one before it by an edge or a corner.
        for (i in 1 until tiles.size) {
            val dx = abs(tiles[i][0] - tiles[i - 1][0])
            val dy = abs(tiles[i][1] - tiles[i - 1][1])
            // dx + dy > 0 also rules out the same tile twice in a row.
            assertTrue("gap at $i: ${tiles[i - 1]} -> ${tiles[i]}", dx <= 1 && dy <= 1 && dx + dy > 0)
        }

        // A row of tiles: every column between the ends once; over two zooms both walks count.
        val row = TileLineTracer(arrayListOf<GeoPoint2>(GeoPoint(48.5, 11.01), GeoPoint(48.5, 12.99)), 256, 0f)
        // Tiles crossed at one zoom: the column difference plus one, counting both ends.
        val z10 = abs(tile(GeoPoint(48.5, 12.99), 10)[0] - tile(GeoPoint(48.5, 11.01), 10)[0]) + 1
        val z11 = abs(tile(GeoPoint(48.5, 12.99), 11)[0] - tile(GeoPoint(48.5, 11.01), 11)[0]) + 1
        assertEquals(z10, row.countTiles(10, 10))
        assertEquals(z10 + z11, row.countTiles(10, 11))
    }
}
