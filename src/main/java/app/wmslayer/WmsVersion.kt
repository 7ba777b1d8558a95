package app.wmslayer

/**
 * The WMS protocol versions the app speaks. 1.3.0 names the reference system CRS (and puts
 * latitude first for EPSG:4326), 1.1.1 names it SRS.
 */
enum class WmsVersion(val text: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0");

    companion object {
        /** The version for its text; anything else is taken as 1.1.1. */
        @JvmStatic
        fun fromString(version: String?): WmsVersion = values().firstOrNull { it.text == version } ?: V1_1_1
    }
}
