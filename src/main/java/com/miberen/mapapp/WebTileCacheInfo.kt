package com.miberen.mapapp

import android.content.Context
import model.BoundingBox
import tilecache.TileCacheCategory

/**
 * A web layer whose tile addresses come from the fixed source [buildTileSource]. [atlId] is the
 * layer's id at the geo service; [labelResId] its name.
 */
abstract class WebTileCacheInfo(
    val category: TileCacheCategory,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    val atlId: String,
    labelResId: Int
) : TiledMapLayer(null, labelResId, localCacheName, imgFileExt, maxZoom) {

    private val tileSource: TileSource by lazy { buildTileSource() }

    init {
        isOverlay = category == TileCacheCategory.OVERLAY
    }

    abstract fun buildTileSource(): TileSource

    /**
     * Restricts the layer to [boundingBox].
     */
    abstract fun applyConfig(boundingBox: BoundingBox)

    override fun createTileUrl(x: Long, y: Long, zoomLevel: Int): String? = tileSource.getTileUrl(x, y, zoomLevel)

    open fun createLayerOptions(context: Context): TiledMapLayer.TileCacheInfo = TiledMapLayer.TileCacheInfo(category)

    open fun createOverlays(context: Context): List<Any> = emptyList()
}
