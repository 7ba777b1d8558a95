package com.miberen.mapapp

/**
 * Tile addresses by URL scheme: the base URL followed by the tile's place in the scheme's order
 * and the [suffix] (e.g. ".png" or a query with a key).
 */
abstract class TileUrlBuilder(protected val baseUrl: String, protected val suffix: String?) : TileSource {

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        return baseUrl + tilePath(x, y, zoom) + (suffix ?: "")
    }

    protected abstract fun tilePath(x: Long, y: Long, zoom: Int): String

    /**
     * zoom/x/y, e.g. "5/10/12".
     */
    class OsmUrlBuilder(baseUrl: String, suffix: String? = null) : TileUrlBuilder(baseUrl, suffix) {
        override fun tilePath(x: Long, y: Long, zoom: Int) = "$zoom/$x/$y"
    }

    /**
     * zoom/x/y with rows counted from the south, e.g. row 1 at zoom 3 is row 6.
     */
    class TmsUrlBuilder(baseUrl: String, suffix: String? = null) : TileUrlBuilder(baseUrl, suffix) {
        override fun tilePath(x: Long, y: Long, zoom: Int) = "$zoom/$x/${(1L shl zoom) - 1 - y}"
    }

    /**
     * zoom/y/x, the order of ArcGIS tile services.
     */
    class ZyxUrlBuilder(baseUrl: String, suffix: String? = null) : TileUrlBuilder(baseUrl, suffix) {
        override fun tilePath(x: Long, y: Long, zoom: Int) = "$zoom/$y/$x"
    }

    /**
     * Query parameters appended to a base URL that ends in "?" or "&".
     */
    class GoogleUrlBuilder(baseUrl: String, suffix: String? = null) : TileUrlBuilder(baseUrl, suffix) {
        override fun tilePath(x: Long, y: Long, zoom: Int) = "x=$x&y=$y&z=$zoom"
    }

    /**
     * The tile's quadkey: one digit per zoom level. With [placeholder] the base URL holds
     * "{quadkey}", which is replaced; otherwise the quadkey is appended.
     */
    class BingUrlBuilder(baseUrl: String, suffix: String? = null, private val placeholder: Boolean = false) :
        TileUrlBuilder(baseUrl, suffix) {

        override fun tilePath(x: Long, y: Long, zoom: Int) = quadKey(x, y, zoom)

        override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
            if (!placeholder) return super.getTileUrl(x, y, zoom)
            return baseUrl.replace("{quadkey}", quadKey(x, y, zoom)) + (suffix ?: "")
        }

        companion object {
            /**
             * E.g. x=3, y=5, zoom=3 gives "213".
             */
            fun quadKey(x: Long, y: Long, zoom: Int): String {
                val sb = StringBuilder(zoom)
                for (i in zoom downTo 1) {
                    val mask = 1L shl (i - 1)
                    var digit = 0
                    if (x and mask != 0L) digit += 1
                    if (y and mask != 0L) digit += 2
                    sb.append(digit)
                }
                return sb.toString()
            }
        }
    }
}
