/*
 * Defines ESRI tile sources that build URLs with a "zyx" URL builder made from baseUrl in
 * onFinished and stored through setCache. createTileUrl delegates to that builder, so it returns
 * null until onFinished has stored it. The three nested sources share max zoom 19 and differ in
 * name, cache, extension and id.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class AtlESRITileCacheInfo(
        nameResId: Int,
        cacheName: String,
        fileExt: String,
        maxZoom: Int,
        atlId: String)
    : AtlTileCacheInfo(nameResId, cacheName, fileExt, maxZoom, true, atlId) {

    override fun createTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return getCache()?.getTileUrl(tileX, tileY, zoomLevel)
    }

    override fun onFinished() {
        // Does nothing when baseUrl is null, which leaves tile URLs null.
        baseUrl?.let { setCache(TileSourceFactory.createUrlBuilder("zyx", it)) }
    }

    override fun createView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.tilecacheinfo_esri_settings,parent, false)
    }

    class ESSatTC : AtlESRITileCacheInfo(R.string.esriSatellite, "esriAerial", ".jpg", 19, "es_sat")
    class ESStreetTC : AtlESRITileCacheInfo(R.string.esriStreet, "esriStreet", ".jpeg", 19, "es_str")

    class ESTopoTC : AtlESRITileCacheInfo(R.string.esriTopo, "esriTopo", ".png", 19, "es_top")
}
