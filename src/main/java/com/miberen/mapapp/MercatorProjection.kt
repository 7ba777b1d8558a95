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

    private fun resolution(zoom: Int, tileSize: Int): Double {
        return 2 * ORIGIN_SHIFT / (tileSize * Math.pow(2.0, zoom.toDouble()))
    }

    companion object {
        private const val EARTH_RADIUS = 6378137.0
        private const val ORIGIN_SHIFT = Math.PI * EARTH_RADIUS
    }
}
