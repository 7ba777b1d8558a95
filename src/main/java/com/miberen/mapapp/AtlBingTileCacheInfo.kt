/*
 * Defines Bing tile sources whose URLs come from a BingUrlBuilder that onFinished builds from
 * baseUrl and the source suffix. Until then, or when baseUrl is null, createTileUrl returns null.
 * Each nested class fixes a name, cache name, extension, max zoom and id.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.geo.Logger

abstract class AtlBingTileCacheInfo (
        nameResId: Int,
        cacheName: String,
        fileExt: String,
        maxZoom: Int,
        atlId: String,
        private val useMaskLayer: Boolean)
    : AtlTileCacheInfo(nameResId, cacheName, fileExt, maxZoom, false, atlId) {

    private var urlBuilder: TileUrlBuilder.BingUrlBuilder? = null

    /**
     * Returns null while no URL builder exists.
     */
    override fun createTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return urlBuilder?.getTileUrl(tileX, tileY, zoomLevel)
    }

    /**
     * Must run before tiles are requested; when baseUrl is null, it only logs, and URLs stay null.
     */
    override fun onFinished() {
        baseUrl?.let {
            urlBuilder = TileUrlBuilder.BingUrlBuilder(it, getSource().suffix, true)
        } ?: Logger.d("AtlBingTileCacheInfo: baseURL is null !!!")
    }

    override fun createView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View? {
        return inflater.inflate(R.layout.tilecacheinfo_bing_settings, parent, false)
    }

    class BAerialTC : AtlBingTileCacheInfo(R.string.bingAerial, "ve_aerial", ".jpg", 19, "baerl", true)
    class BRoadTC : AtlBingTileCacheInfo(R.string.bingRoad, "ve_road", ".png", 19, "brd", true)
}
