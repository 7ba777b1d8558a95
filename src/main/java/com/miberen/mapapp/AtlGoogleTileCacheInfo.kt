/*
 * Defines Google tile sources that build each URL by appending x, y and z parameters to baseUrl,
 * adding an hl language parameter for the road and terrain sources. Every source reports itself as
 * restricted and uses its own settings layout.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Locale

abstract class AtlGoogleTileCacheInfo(
        nameResId: Int,
        cacheName: String,
        fileExt: String,
        maxZoom: Int,
        atlId: String,
        private val hasLanguageParam: Boolean)
    : AtlTileCacheInfo(nameResId, cacheName, fileExt, maxZoom, false, atlId) {

    /**
     * Read once when the object is created, so later locale changes are not picked up.
     */
    private val language = Locale.getDefault().language

    override fun createTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // Nothing is added between baseUrl and "x=", so baseUrl must already end with its query
        // separator.
        val baseURL = this.baseUrl ?: return null

        val sb = StringBuilder(baseURL)
        // For tile 3,5 at zoom 4, this appends "x=3&y=5&z=4", then "&hl=de" when the default
        // language is de and the source uses the language parameter.
        sb.append("x=").append(tileX)
        sb.append("&y=").append(tileY)
        sb.append("&z=").append(zoomLevel)
        if (hasLanguageParam) {
            sb.append("&hl=").append(language)
        }
        return sb.toString()
    }

    override fun createView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View? {
        return inflater.inflate(R.layout.tilecacheinfo_google_settings,parent, false)
    }

    override fun isRestricted(): Boolean {
        return true
    }

    /**
     * Max zooms are 17 for road, 19 for satellite and 15 for terrain; satellite omits the language
     * parameter.
     */
    class GRoadTC : AtlGoogleTileCacheInfo(R.string.googleRoad, "groad", ".png", 17, "grd", true)
    class GSatTC : AtlGoogleTileCacheInfo(R.string.googleSatellite, "gsat", ".jpeg", 19, "gst", false)
    class GTerrTC : AtlGoogleTileCacheInfo(R.string.googleTerrain, "gterrain", ".jpg", 15, "gtr", true)
}
