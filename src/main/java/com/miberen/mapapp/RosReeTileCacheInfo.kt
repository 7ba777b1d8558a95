/*
 * Describes a JPEG web tile cache in the base-map category whose tile URLs come from a
 * ZyxUrlBuilder. It also exposes the same map server as a single overlay entry.
 */
package com.miberen.mapapp

import android.content.Context
import model.BoundingBox
import tilecache.TileCacheCategory

class RosReeTileCacheInfo : WebTileCacheInfo(TileCacheCategory.BASE_MAP, "rusRosRee", ".jpg", 14, "rus_rosree", R.string.rosreeMap) {

    override fun buildTileSource(): TileUrlBuilder.ZyxUrlBuilder {
        return TileUrlBuilder.ZyxUrlBuilder("https://pkk.rosreestr.ru/arcgis/rest/services/BaseMaps/BaseMap/MapServer/tile/")
    }

    @Suppress("UNUSED_PARAMETER")
    override fun applyConfig(boundingBox: BoundingBox) {
        throw AbstractMethodError()
    }

    override fun createLayerOptions(context: Context): TiledMapLayer.TileCacheInfo {
        return TiledMapLayer.TileCacheInfo(TileCacheCategory.OVERLAY)
    }

    /**
     * The overlay reuses the layer options from createLayerOptions, so it is categorised as an
     * overlay rather than a base map.
     */
    override fun createOverlays(context: Context): List<Any> {
        val overlay = MapServiceInfo.Entry(
            createLayerOptions(context),
            "https://pkk.rosreestr.ru/arcgis/rest/services/BaseMaps/BaseMap/MapServer"
        )
        return listOf(overlay)
    }
}
