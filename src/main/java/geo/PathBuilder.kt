package geo

/**
 * Builds the path of a tile file from the tile's column, row and zoom level.
 */
interface PathBuilder {
    fun format(x: Long, y: Long, zoom: Int): String
}
