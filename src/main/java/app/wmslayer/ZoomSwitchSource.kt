package app.wmslayer

/**
 * A WMS source that asks for another layer at each zoom level (e.g. an overview layer when far
 * out, a detailed one when close in). Zoom levels without a layer have no tiles.
 */
class ZoomSwitchSource private constructor(
    private val wms: WmsTileSource,
    private val layerByZoom: Map<Int, String>
) : WmsSourceWrapper(wms) {

    /** Appended to every tile address, as [WmsTileSource.suffix]. */
    var suffix: String?
        get() = wms.suffix
        set(value) {
            wms.suffix = value
        }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val layer = layerByZoom[zoom] ?: return null
        return wms.getTileUrl(x, y, zoom, layer)
    }

    companion object {
        /** EPSG:3857 scale denominator of zoom 0 with 256 pixel tiles (0.28 mm pixels). */
        private const val SCALE_ZOOM_0 = 559082264.0287178
        private const val MAX_ZOOM = 22

        @JvmStatic
        fun createManual(source: WmsTileSource, layers: Map<Int, String>): ZoomSwitchSource = ZoomSwitchSource(source, layers)

        /**
         * Picks for each zoom level the first named layer of [caps] whose scale range holds the
         * zoom level's scale.
         */
        @JvmStatic
        fun createFromScaleDenom(caps: WmsCapabilities, epsg: Int, imgFormat: String): ZoomSwitchSource {
            val map = HashMap<Int, String>()
            val named = caps.layerList()?.layers?.filter { it.name != null } ?: emptyList()
            for (zoom in 0..MAX_ZOOM) {
                val scale = SCALE_ZOOM_0 / (1L shl zoom)
                named.firstOrNull { it.minScaleDenominator <= scale && scale <= it.maxScaleDenominator }
                    ?.let { map[zoom] = it.name!! }
            }
            val source = WmsTileSource(WmsVersion.fromString(caps.version), caps.getMapUrl ?: "", epsg, null, imgFormat, "")
            return ZoomSwitchSource(source, map)
        }
    }
}
