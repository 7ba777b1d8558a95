package legend

import com.miberen.mapapp.TiledMapLayer

/**
 * A layer's attribution linked to [url].
 */
class LegendLinkItem(val attribution: TiledMapLayer.TileCacheInfo?, val url: String)
