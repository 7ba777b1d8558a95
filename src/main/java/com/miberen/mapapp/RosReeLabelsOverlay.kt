package com.miberen.mapapp

import model.BoundingBox
import tilecache.TileCacheCategory

/**
 * The label overlay for [RosReeTileCacheInfo]. The code names no tile address for it, so its
 * source gives no tiles.
 */
class RosReeLabelsOverlay : WebTileCacheInfo(TileCacheCategory.OVERLAY, "rusRosReeLabels", ".png", 14, "rus_rosree_labels", R.string.rosreeLabels) {

    override fun buildTileSource(): TileSource = object : TileSource {
        override fun getTileUrl(x: Long, y: Long, zoom: Int): String? = null
    }

    /**
     * Like the base map, this source takes no bounding-box config.
     */
    override fun applyConfig(boundingBox: BoundingBox) {
        throw AbstractMethodError()
    }
}
