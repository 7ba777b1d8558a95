package com.miberen.mapapp

/**
 * Tile math of the spherical (web) Mercator projection, EPSG:3857.
 */
class MercatorProjection {

    /**
     * Projected X in metres of the left edge of tile column x at the given zoom.
     */
    fun tileXToProjectedX(x: Long, zoom: Int, tileSize: Int): Double {
        return x * tileSize * resolution(zoom, tileSize) - ORIGIN_SHIFT
    }

    /**
     * Projected Y in metres of the top edge of tile row y (rows grow southward) at the given zoom.
     */
    fun tileYToProjectedY(y: Long, zoom: Int, tileSize: Int): Double {
        return ORIGIN_SHIFT - y * tileSize * resolution(zoom, tileSize)
    }

    /**
     * Pixel X of the longitude in the world of 2^zoom tiles of tileSize pixels.
     */
    fun lonToPixelX(lon: Double, zoom: Int, tileSize: Int): Double {
        return (lon + 180.0) / 360.0 * worldSize(zoom, tileSize)
    }

    /**
     * Pixel Y (from the north edge) of the latitude in the world of 2^zoom tiles of tileSize pixels.
     */
    fun latToPixelY(lat: Double, zoom: Int, tileSize: Int): Double {
        val sinLat = Math.sin(Math.toRadians(lat))
        val y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)
        return y * worldSize(zoom, tileSize)
    }

    /**
     * Longitude of the left edge of tile column col at the given zoom.
     */
    fun columnToLon(col: Long, zoom: Int, tileSize: Int): Double {
        return col * tileSize / worldSize(zoom, tileSize) * 360.0 - 180.0
    }

    /**
     * Latitude of the top edge of tile row (rows grow southward) at the given zoom.
     */
    fun rowToLat(row: Long, zoom: Int, tileSize: Int): Double {
        val n = Math.PI - 2 * Math.PI * row * tileSize / worldSize(zoom, tileSize)
        return Math.toDegrees(Math.atan(Math.sinh(n)))
    }

    /**
     * Column of the tile holding the longitude at the given zoom.
     */
    fun toTileIndex(lon: Double, zoom: Int, tileSize: Int): Long =
        (lonToPixelX(lon, zoom, tileSize) / tileSize).toLong().coerceIn(0, (1L shl zoom) - 1)

    /**
     * Row (from the north) of the tile holding the latitude at the given zoom.
     */
    fun toTileRow(lat: Double, zoom: Int, tileSize: Int): Long =
        (latToPixelY(lat, zoom, tileSize) / tileSize).toLong().coerceIn(0, (1L shl zoom) - 1)

    fun pixelXToLon(x: Double, zoom: Int, tileSize: Int): Double =
        360.0 * (x / worldSize(zoom, tileSize) - 0.5)

    fun pixelYToLat(y: Double, zoom: Int, tileSize: Int): Double {
        val n = Math.PI - 2.0 * Math.PI * y / worldSize(zoom, tileSize)
        return Math.toDegrees(Math.atan(Math.sinh(n)))
    }

    /** The tile column of a world pixel, kept inside the 0 until 2^zoom tiles of the level. */
    fun pixelXToTile(x: Double, zoom: Int, tileSize: Int): Long = toTile(x, zoom, tileSize)

    /** The tile row of a world pixel, kept inside the 0 until 2^zoom tiles of the level. */
    fun pixelYToTile(y: Double, zoom: Int, tileSize: Int): Long = toTile(y, zoom, tileSize)

    private fun toTile(pixel: Double, zoom: Int, tileSize: Int): Long =
        Math.min(Math.max(Math.floor(pixel / tileSize).toLong(), 0L), (1L shl zoom) - 1)

    /**
     * Metres on the ground per pixel at the latitude and zoom.
     */
    fun getGroundResolution(lat: Double, zoom: Int, tileSize: Int): Double =
        Math.cos(Math.toRadians(lat)) * 2 * ORIGIN_SHIFT / worldSize(zoom, tileSize)

    /**
     * Latitude and longitude (in that order) of the north-west corner of tile x|y.
     */
    fun tileXYToLatLon(x: Long, y: Long, zoom: Int, tileSize: Int, out: DoubleArray): DoubleArray {
        out[0] = rowToLat(y, zoom, tileSize)
        out[1] = columnToLon(x, zoom, tileSize)
        return out
    }

    /**
     * Column and row (in that order) of the tile holding the position.
     */
    fun latLonToTileXY(lat: Double, lon: Double, zoom: Int, tileSize: Int, out: LongArray): LongArray {
        out[0] = pixelXToTile(lonToPixelX(lon, zoom, tileSize), zoom, tileSize)
        out[1] = pixelYToTile(latToPixelY(lat, zoom, tileSize), zoom, tileSize)
        return out
    }

    private fun worldSize(zoom: Int, tileSize: Int): Double = tileSize * Math.pow(2.0, zoom.toDouble())

    private fun resolution(zoom: Int, tileSize: Int): Double {
        return 2 * ORIGIN_SHIFT / (tileSize * Math.pow(2.0, zoom.toDouble()))
    }

    companion object {
        private const val EARTH_RADIUS = 6378137.0
        private const val ORIGIN_SHIFT = Math.PI * EARTH_RADIUS
    }
}
