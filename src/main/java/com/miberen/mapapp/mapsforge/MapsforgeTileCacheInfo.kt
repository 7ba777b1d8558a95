package com.miberen.mapapp.mapsforge

import android.content.Context
import android.graphics.Point
import com.miberen.mapapp.LocalMapLayer
import com.miberen.mapapp.MapFormatHandler
import com.miberen.mapapp.MapLoader
import com.miberen.mapapp.ProjectionManager
import model.BoundingBox
import java.io.DataInputStream
import java.io.File
import java.io.IOException

/**
 * A local mapsforge vector map (".map" file, layer key "tc.mpsfrg"), e.g. one the download
 * manager has fetched.
 */
class MapsforgeTileCacheInfo : LocalMapLayer() {

    override fun createMapLoader(ctx: Context, mapFile: File, pm: ProjectionManager): MapLoader = HeaderLoader(mapFile)

    /**
     * Reads the bounds from the file header (magic, header size, version, file size, date, then
     * min/max latitude and longitude in microdegrees). Mapsforge maps are in web mercator.
     */
    private class HeaderLoader(mapFile: File) : MapLoader() {

        override val loadResult: MapFormatHandler.LoadStatus

        private var bounds: BoundingBox = BoundingBox.empty()

        init {
            loadResult = try {
                DataInputStream(mapFile.inputStream().buffered()).use { input ->
                    val magic = ByteArray(MAGIC.length)
                    input.readFully(magic)
                    if (String(magic, Charsets.US_ASCII) != MAGIC) {
                        MapFormatHandler.LoadStatus(false, "Not a mapsforge map file")
                    } else {
                        input.readInt() // header size
                        input.readInt() // file version
                        input.readLong() // file size
                        input.readLong() // date of creation
                        val minLat = input.readInt() / 1e6
                        val minLon = input.readInt() / 1e6
                        val maxLat = input.readInt() / 1e6
                        val maxLon = input.readInt() / 1e6
                        bounds = BoundingBox(maxLat, maxLon, minLat, minLon)
                        MapFormatHandler.LoadStatus()
                    }
                }
            } catch (e: IOException) {
                MapFormatHandler.LoadStatus(false, e.message)
            }
        }

        override fun getBounds(): BoundingBox = bounds

        override fun getGdalOptions(): String? = null

        override fun getImageSize(): Point? = null

        override fun initProjection(): String? = WEB_MERCATOR
    }

    companion object {
        private const val MAGIC = "mapsforge binary OSM"
        private const val WEB_MERCATOR =
            "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +no_defs"
    }
}
