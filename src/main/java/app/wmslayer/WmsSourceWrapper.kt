package app.wmslayer

import com.miberen.mapapp.TileSource

/**
 * A layer's view of a WMS source: hands the tile addresses of the wrapped source on.
 */
open class WmsSourceWrapper(val source: TileSource) : TileSource {

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? = source.getTileUrl(x, y, zoom)

    override fun getTileWidth(zoom: Int): Int = source.getTileWidth(zoom)

    override fun getTileHeight(zoom: Int): Int = source.getTileHeight(zoom)
}
