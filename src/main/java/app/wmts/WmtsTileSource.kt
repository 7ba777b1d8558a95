/*
 * Builds a WMTS GetTile address for each tile from the parsed capabilities. The matrix of the zoom
 * level in the chosen set decides whether a tile exists and what size it is. The chosen layer
 * supplies either a REST template or its identifier for a KVP request. Nothing is cached: every
 * call looks up the set, matrix and layer again.
 */
package app.wmts

import app.geo.HttpClient
import com.miberen.mapapp.TileSource

/**
 * Tiles of a WMTS layer in tile matrix set [tileMatrixSetId]: a REST template of the layer when
 * the service offers one, else a KVP GetTile request.
 */
class WmtsTileSource(
    private val capabilities: Capabilities,
    private val tileMatrixSetId: String,
    private val style: String
) : TileSource {

    var imgFormat: String = "image/png"

    /** Identifier of the layer; null means the first layer of the document. */
    var layers: String? = null

    /**
     * Falls back to the first layer when none has the identifier, so an unknown id still gives
     * tiles of some layer.
     */
    private fun layer(): Capabilities.Layer? =
        capabilities.layers.firstOrNull { it.identifier == layers } ?: capabilities.layers.firstOrNull()

    private fun matrix(zoom: Int): Capabilities.TileMatrix? =
        capabilities.tileMatrixSets.firstOrNull { it.identifier == tileMatrixSetId }
            ?.tileMatrices?.firstOrNull { it.zoomLevel == zoom }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val matrix = matrix(zoom) ?: return null
        val layer = layer()
        val template = layer?.resourceUrl?.template
        // The template wins when REST is advertised or no KVP address exists. Its placeholders are
        // replaced ignoring case.
        if (template != null && (Capabilities.Encoding.REST in capabilities.encodings || capabilities.urls[Capabilities.Encoding.KVP] == null)) {
            return template.replace("{TileMatrixSet}", tileMatrixSetId, true)
                .replace("{TileMatrix}", matrix.identifier ?: zoom.toString(), true)
                .replace("{TileRow}", y.toString(), true)
                .replace("{TileCol}", x.toString(), true)
                .replace("{Style}", style, true)
        }
        val base = capabilities.urls[Capabilities.Encoding.KVP] ?: return null
        val sb = StringBuilder(base)
        HttpClient.appendQuerySeparator(sb)
        sb.append("SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0")
        sb.append("&LAYER=").append(layer?.identifier ?: "")
        sb.append("&STYLE=").append(style)
        sb.append("&FORMAT=").append(imgFormat)
        sb.append("&TILEMATRIXSET=").append(tileMatrixSetId)
        sb.append("&TILEMATRIX=").append(matrix.identifier)
        sb.append("&TILEROW=").append(y)
        sb.append("&TILECOL=").append(x)
        return sb.toString()
    }

    /**
     * A zoom without a matrix, or a size of 0 or less, gives 256.
     */
    override fun getTileWidth(zoom: Int): Int = matrix(zoom)?.tileWidth?.takeIf { it > 0 } ?: 256

    override fun getTileHeight(zoom: Int): Int = matrix(zoom)?.tileHeight?.takeIf { it > 0 } ?: 256
}
