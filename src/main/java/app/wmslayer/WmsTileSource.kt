/*
 * Builds one GetMap address per tile. getTileUrl works out the tile's bounding box from the
 * projection, in degrees for EPSG:4326 with the axis order the version needs, otherwise in
 * projected metres. It then appends the request parameters in a fixed order. The three-argument
 * override asks for the layer property; the four-argument form lets a wrapper ask for another
 * layer with the same settings.
 */
package app.wmslayer

import app.geo.HttpClient
import com.miberen.mapapp.MercatorProjection
import com.miberen.mapapp.TileSource

/**
 * Tiles of a WMS service: each tile is a GetMap request for the tile's bounding box.
 * [epsgCode] 4326 asks in degrees, every other code in spherical Mercator metres.
 */
class WmsTileSource(
    val wmsVersion: WmsVersion,
    val baseURL: String,
    val epsgCode: Int,
    var layer: String?,
    val imgFormat: String,
    val style: String
) : TileSource {

    /** Appended as is to every tile address (e.g. a key). */
    var suffix: String? = null

    /**
     * Sent as TRANSPARENT=TRUE or FALSE; off until setTransparent(true) is called.
     */
    private var transparent = false

    private val mercator = MercatorProjection()

    fun setTransparent(transparent: Boolean) {
        this.transparent = transparent
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? = getTileUrl(x, y, zoom, layer)

    /** The GetMap address of a tile, asking for [layers]. */
    fun getTileUrl(x: Long, y: Long, zoom: Int, layers: String?): String {
        val size = getTileWidth(zoom)
        val bbox = if (epsgCode == 4326) {
            val west = mercator.columnToLon(x, zoom, size)
            val east = mercator.columnToLon(x + 1, zoom, size)
            val north = mercator.rowToLat(y, zoom, size)
            val south = mercator.rowToLat(y + 1, zoom, size)
            // 1.3.0 with EPSG:4326 wants latitude first (south, west, north, east); 1.1.1 wants
            // west, south, east, north.
            if (wmsVersion == WmsVersion.V1_3_0) doubleArrayOf(south, west, north, east)
            else doubleArrayOf(west, south, east, north)
        } else {
            // Row y + 1 gives the second value and row y the fourth, matching BBOX's min x, min y,
            // max x, max y order.
            doubleArrayOf(
                mercator.tileXToProjectedX(x, zoom, size), mercator.tileYToProjectedY(y + 1, zoom, size),
                mercator.tileXToProjectedX(x + 1, zoom, size), mercator.tileYToProjectedY(y, zoom, size)
            )
        }
        val sb = StringBuilder(baseURL)
        HttpClient.appendQuerySeparator(sb)
        sb.append("SERVICE=WMS&REQUEST=GetMap&VERSION=").append(wmsVersion.text)
        // A null layer gives an empty LAYERS value.
        sb.append("&LAYERS=").append(layers ?: "")
        sb.append("&STYLES=").append(style)
        sb.append(if (wmsVersion == WmsVersion.V1_3_0) "&CRS=" else "&SRS=").append("EPSG:").append(epsgCode)
        sb.append("&BBOX=").append(bbox.joinToString(",") { it.toString() })
        sb.append("&WIDTH=").append(size).append("&HEIGHT=").append(getTileHeight(zoom))
        sb.append("&FORMAT=").append(imgFormat)
        sb.append("&TRANSPARENT=").append(if (transparent) "TRUE" else "FALSE")
        // No separator is added before the suffix.
        suffix?.let { sb.append(it) }
        return sb.toString()
    }

    companion object {
        @JvmStatic
        fun create(version: String, url: String, epsg: Int, layers: String?, imgFormat: String, styles: String): WmsTileSource =
            WmsTileSource(WmsVersion.fromString(version), url, epsg, layers, imgFormat, styles)
    }
}
