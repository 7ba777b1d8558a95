package com.miberen.mapapp

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Spherical Mercator tile math (EPSG:3857): world pixels at a zoom level, where the world is
 * 2^zoom tiles of [tileSize] pixels per side, and the tile that holds a world pixel.
 */
class MercatorProjection {

    private fun mapSize(zoom: Int, tileSize: Int): Double = tileSize.toDouble() * (1L shl zoom)

    fun lonToPixelX(lon: Double, zoom: Int, tileSize: Int): Double =
        (lon + 180.0) / 360.0 * mapSize(zoom, tileSize)

    fun latToPixelY(lat: Double, zoom: Int, tileSize: Int): Double {
        val sinLat = sin(lat * PI / 180.0)
        return (0.5 - ln((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * PI)) * mapSize(zoom, tileSize)
    }

    fun pixelXToLon(x: Double, zoom: Int, tileSize: Int): Double =
        360.0 * (x / mapSize(zoom, tileSize) - 0.5)

    fun pixelYToLat(y: Double, zoom: Int, tileSize: Int): Double {
        val n = PI - 2.0 * PI * y / mapSize(zoom, tileSize)
        return 180.0 / PI * atan(0.5 * (exp(n) - exp(-n)))
    }

    /** The tile column of a world pixel, kept inside the 0 until 2^zoom tiles of the level. */
    fun pixelXToTile(x: Double, zoom: Int, tileSize: Int): Long = toTile(x, zoom, tileSize)

    /** The tile row of a world pixel, kept inside the 0 until 2^zoom tiles of the level. */
    fun pixelYToTile(y: Double, zoom: Int, tileSize: Int): Long = toTile(y, zoom, tileSize)

    private fun toTile(pixel: Double, zoom: Int, tileSize: Int): Long =
        min(max(floor(pixel / tileSize).toLong(), 0L), (1L shl zoom) - 1)
}
