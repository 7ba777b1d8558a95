package util

import android.content.Context
import android.net.Uri
import app.geo.FileUtils
import com.miberen.mapapp.MapAppSpecificsLoader
import java.util.Locale

/**
 * Tells the kind of a local map file and the layer class that shows it.
 */
object MapFormatHelper {

    /**
     * The local map formats; [code] is parcelled and used as request code of a format pick.
     */
    enum class MapFormat(val code: Int, private val label: String?, val layerKey: String?) {
        UNKNOWN(0, null, null),
        OZI(1, "OziExplorer", "tc.ozi"),
        MAPSFORGE(2, "Mapsforge", "tc.mpsfrg"),
        GDAL_GENERIC(3, "GDAL", null),
        GEOPDF(4, "GeoPDF", "tc.geopdf"),
        GTIFF(5, "GeoTIFF", "tc.geotiff"),
        MBTILES(6, "MBTiles", "tc.mbtiles"),
        KMZ(7, "KMZ", null),
        GARMIN(8, "Garmin", null);

        fun displayName(ctx: Context): String = label ?: ctx.getString(android.R.string.unknownName)

        companion object {
            @JvmStatic
            fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: UNKNOWN
        }
    }

    /** First line of an OziExplorer map file; a mapsforge map starts with a binary magic. */
    private const val OZI_HEADER = "OziExplorer Map Data File"
    private const val MAPSFORGE_MAGIC = "mapsforge binary OSM"

    /**
     * Detects the format by the file's extension and, for ".map" files, by their first bytes.
     * Reads the stream, so call it off the main thread.
     */
    fun detectFormat(ctx: Context, uri: Uri): MapFormat {
        val name = FileUtils.displayName(ctx, uri) ?: uri.lastPathSegment ?: return MapFormat.UNKNOWN
        return when (FileUtils.fileExtension(name)?.lowercase(Locale.ROOT)) {
            "map" -> detectMapFile(ctx, uri)
            "pdf" -> MapFormat.GEOPDF
            "tif", "tiff" -> MapFormat.GTIFF
            "mbtiles" -> MapFormat.MBTILES
            "kmz" -> MapFormat.KMZ
            "img" -> MapFormat.GARMIN
            "jp2", "ecw", "sid", "vrt", "png", "jpg", "jpeg", "gif", "bmp" -> MapFormat.GDAL_GENERIC
            else -> MapFormat.UNKNOWN
        }
    }

    private fun detectMapFile(ctx: Context, uri: Uri): MapFormat {
        val head = ByteArray(64)
        val n = ctx.contentResolver.openInputStream(uri)?.use { it.read(head) } ?: return MapFormat.UNKNOWN
        if (n <= 0) return MapFormat.UNKNOWN
        val text = String(head, 0, n, Charsets.ISO_8859_1)
        return when {
            text.startsWith(MAPSFORGE_MAGIC) -> MapFormat.MAPSFORGE
            text.trimStart('\uFEFF', '\u00EF', '\u00BB', '\u00BF').startsWith(OZI_HEADER) -> MapFormat.OZI
            else -> MapFormat.UNKNOWN
        }
    }

    /**
     * The layer class the app registers for [format], or null if it has none.
     */
    fun viewerClass(ctx: Context, format: MapFormat): Class<*>? {
        val key = format.layerKey ?: return null
        return MapAppSpecificsLoader.getInstance(ctx).resolveLayerClass(key)
    }
}
