/*
 * Fills a warp configuration with the bounding box of one map tile and reads source metadata from
 * a local map file. fillWarpConfig takes the projected edges of the tile from the projection, then
 * converts its corners to lat/lon in two scratch arrays that the instance reuses. Because the
 * arrays are shared, calls on one instance must not overlap. hasValidCorners checks the corner
 * data of parsed source info.
 */
package com.miberen.mapapp

import app.geo.WmsCapabilitiesUrl
import org.json.JSONObject
import java.io.File

class WarpConfigBuilder {

    private val projector = MercatorProjection()
    private val converter = WmsCapabilitiesUrl()

    private val ulLatLon = DoubleArray(2)
    private val lrLatLon = DoubleArray(2)

    /**
     * If getInfo returns null, the method returns null without parsing.
     */
    fun readGdalInfo(agdl: AGDL, localMapFile: File): ResponseData? {
        val jsonStr = agdl.getInfo(localMapFile.absolutePath)
        return jsonStr?.let { str ->
            GdalDefsInstaller.parseSourceInfo(str)
        }
    }

    fun fillWarpConfig(
        warpConfig: AGDL.WarpConfig,
        x: Long,
        y: Long,
        zoom: Int,
        destFile: File?,
        srs: String?,
        outFormat: String = "PNG",
        tileSize: Int = 256
    ) {
        // Edges come from tile x and x+1, and y and y+1, at the same zoom. For example, tile x=3
        // is bounded by the left edges of tiles 3 and 4.
        val ulLat = projector.tileXToProjectedX(x, zoom, tileSize) // MinX
        val ulLng = projector.tileYToProjectedY(y, zoom, tileSize) // MaxY
        val lrLat = projector.tileXToProjectedX(x + 1L, zoom, tileSize) // MaxX
        val lrLng = projector.tileYToProjectedY(y + 1L, zoom, tileSize) // MinY

        // The Y-derived value is passed first and the X-derived value second. In the result, index
        // 0 is then used for the Y bounds and index 1 for the X bounds.
        converter.toLatLon(ulLng, ulLat, ulLatLon)

        converter.toLatLon(lrLng, lrLat, lrLatLon)

        warpConfig.minX = ulLatLon[1]
        warpConfig.maxX = lrLatLon[1]
        warpConfig.minY = lrLatLon[0]
        warpConfig.maxY = ulLatLon[0]
        // A null destFile leaves destPath null.
        warpConfig.destPath = destFile?.absolutePath
        warpConfig.srs = srs
        warpConfig.dstSrs = outFormat
    }

    companion object {
        /**
         * Checks that each of the four corners in "cornersLatLon" has at least two coordinates.
         */
        fun hasValidCorners(initGdalJSONInfo: JSONObject): Boolean {
            // Only a missing "cornersLatLon" key gives false; if the key is present but lacks one
            // of the four corner arrays, getJSONArray throws a JSONException.
            if (!initGdalJSONInfo.has("cornersLatLon")) return false
            val cornersLatLon = initGdalJSONInfo.getJSONObject("cornersLatLon")
            val ul = cornersLatLon.getJSONArray("ul")
            val ll = cornersLatLon.getJSONArray("ll")
            val ur = cornersLatLon.getJSONArray("ur")
            val lr = cornersLatLon.getJSONArray("lr")

            return ul.length() >= 2 && ll.length() >= 2 && ur.length() >= 2 && lr.length() >= 2
        }
    }
}
