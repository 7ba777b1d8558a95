package app.wmts

import com.miberen.mapapp.TileSource

/**
 * A layer's view of a WMTS source: the wrapped source's tile addresses with an optional
 * suffix (e.g. a key) appended.
 */
class WmtsSourceWrapper(val source: TileSource) : TileSource by source {

    private var suffix: String? = null

    fun setSuffix(suffix: String?) {
        this.suffix = suffix
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? =
        source.getTileUrl(x, y, zoom)?.let { if (suffix != null) it + suffix else it }
}
