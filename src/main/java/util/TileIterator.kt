package util

import com.miberen.mapapp.MercatorProjection
import model.BoundingBox
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Visits the tiles of an area over a range of zoom levels, zoom level by zoom level: row by row,
 * or ([Mode.RADIAL]) from the area's centre outwards, so the middle of the area comes first.
 * [bounds] (e.g. the bounds of the layer's projection) limits the area further.
 */
class TileIterator @JvmOverloads constructor(
    private val mode: Mode = Mode.ROWS,
    private val bounds: BoundingBox? = null
) {

    enum class Mode { ROWS, RADIAL }

    interface Callback {
        /** Checked before each tile; true ends the walk (onComplete is still called). */
        val isCancelled: Boolean

        fun onTile(x: Long, y: Long, zoom: Int)

        /** At the start of each zoom level: the range of its tiles, both ends included. */
        fun onProgress(zoom: Int, left: Long, top: Long, right: Long, bottom: Long) {}

        /** After the last zoom level (or the cancel). */
        fun onComplete() {}

        fun onFinished() = onComplete()
    }

    private val mercator = MercatorProjection()

    /**
     * Tile columns left..right and rows top..bottom of [bbox] at [zoom]; null if it has none.
     */
    private fun range(bbox: BoundingBox, zoom: Int): LongArray? {
        var north = min(bbox.north, MAX_LAT)
        var south = max(bbox.south, -MAX_LAT)
        var west = max(bbox.west, -180.0)
        var east = min(bbox.east, 180.0)
        bounds?.let {
            north = min(north, it.north)
            south = max(south, it.south)
            west = max(west, it.west)
            east = min(east, it.east)
        }
        if (north < south || east < west) return null
        val left = mercator.toTileIndex(west, zoom, 256)
        val right = mercator.toTileIndex(east, zoom, 256)
        val top = mercator.toTileRow(north, zoom, 256)
        val bottom = mercator.toTileRow(south, zoom, 256)
        return longArrayOf(left, top, right, bottom)
    }

    /**
     * The number of tiles [iterate] visits. Tiles are numbered alike for every tile size, so
     * [tileSize] does not change the count.
     */
    fun countTiles(bbox: BoundingBox, fromZoom: Int, toZoom: Int, tileSize: Int): Long {
        var count = 0L
        for (zoom in fromZoom..toZoom) {
            val r = range(bbox, zoom) ?: continue
            count += (r[2] - r[0] + 1) * (r[3] - r[1] + 1)
        }
        return count
    }

    fun iterate(bbox: BoundingBox, fromZoom: Int, toZoom: Int, cb: Callback) {
        try {
            for (zoom in fromZoom..toZoom) {
                val r = range(bbox, zoom) ?: continue
                cb.onProgress(zoom, r[0], r[1], r[2], r[3])
                val done = if (mode == Mode.RADIAL) radial(r, zoom, cb) else rows(r, zoom, cb)
                if (!done) break
            }
        } finally {
            cb.onFinished()
        }
    }

    private fun rows(r: LongArray, zoom: Int, cb: Callback): Boolean {
        for (y in r[1]..r[3]) {
            for (x in r[0]..r[2]) {
                if (cb.isCancelled) return false
                cb.onTile(x, y, zoom)
            }
        }
        return true
    }

    /** Ring by ring around the centre tile; each ring's cells outside the range are skipped. */
    private fun radial(r: LongArray, zoom: Int, cb: Callback): Boolean {
        val cx = (r[0] + r[2]) / 2
        val cy = (r[1] + r[3]) / 2
        val maxRing = max(max(cx - r[0], r[2] - cx), max(cy - r[1], r[3] - cy))
        for (ring in 0..maxRing) {
            for (y in max(cy - ring, r[1])..min(cy + ring, r[3])) {
                // the top and bottom rows of the ring are whole, the rows between give their ends
                val xs = if (abs(y - cy) == ring) max(cx - ring, r[0])..min(cx + ring, r[2])
                else listOf(cx - ring, cx + ring).distinct().filter { it in r[0]..r[2] }
                for (x in xs) {
                    if (cb.isCancelled) return false
                    cb.onTile(x, y, zoom)
                }
            }
        }
        return true
    }

    companion object {
        private const val MAX_LAT = 85.05112878
    }
}
