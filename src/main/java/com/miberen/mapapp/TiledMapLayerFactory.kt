package com.miberen.mapapp

import android.content.Context
import waypoints.LayerRepository

/**
 * Create a [TiledMapLayer] from a [BlockDownloadInfo.Block].
 */
object TiledMapLayerFactory {

    /**
     * Create a [TiledMapLayer] instance from the provided block. The layer id is first looked up in the
     * [LayerRepository]. If no layer is found there and the block's [BlockDownloadInfo.Block.layerClassName]
     * contains a class name, an instance of that class is created.
     *
     * @param ctx A [Context] instance.
     * @param blkDlInfo The block containing the map layer info one wishes to use.
     * @return The [TiledMapLayer] instance or `null`.
     */
    fun createLayer(ctx: Context, blkDlInfo: BulkDownloadManager.BlkDlInfo): TiledMapLayer? {
        // A layer known to the repository always takes precedence over the block's class name.
        val layer =
            LayerRepository
                .get(ctx)
                .getTiledMapLayer(ctx, blkDlInfo.tcId)

        if (layer != null) {
            return layer
        }

        // A null class name yields null. Class.forName throws for an unknown name, and the
        // unchecked cast does not verify the type. The inner return exits createLayer directly.
        return blkDlInfo.tcClassName?.let {
            @Suppress("UNCHECKED_CAST")
            val clz = Class.forName(it) as Class<TiledMapLayer>
            return ServiceLocator.getInstance(ctx).createLayer(clz)
        }
    }
}
