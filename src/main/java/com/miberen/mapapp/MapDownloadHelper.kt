/*
 * Extension that sets up a tile layer on an AtlasMapView, passing the start point's latitude and
 * longitude to initTileLayer.
 */
package com.miberen.mapapp

import android.content.Context
import model.GeoPoint2
import java.io.File

fun AtlasMapView.startCacheDownload(
        ctx: Context,
        cacheRoot: File,
        layer: TiledMapLayer?,
        callback: TileMapViewCallback,
        startPoint: GeoPoint2,
        zoom: Int) {

    initTileLayer(ctx, cacheRoot, layer, callback, startPoint.latitude, startPoint.longitude, zoom)
}
