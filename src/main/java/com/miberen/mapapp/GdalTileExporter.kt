package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import java.io.File
import java.io.IOException

class GdalTileExporter(ctx: Context, gdalInFile: File, private val gdalOptions: String?) : DownloadTaskBase() {

    private val gdal: AGDL = AGDL(ctx)
    private val gdalSource: AGDL.WarpConfig = AGDL.WarpConfig(gdalInFile)
    private val tileWriter: WarpConfigBuilder = WarpConfigBuilder()

    /**
     * Lets GDAL render the tile into a temporary file, which is moved to [outFile] when GDAL
     * reports success and deleted when GDAL reports an error.
     *
     * @param tileX The tile-x-coord.
     * @param tileY The tile-y-coord.
     * @param zoom The zoom level.
     * @param outFile The target file of the tile.
     * @return false if GDAL reported an error or the tile could not be prepared, true otherwise.
     */
    override fun checkTileFile(tileX: Long, tileY: Long, zoom: Int, outFile: File): Boolean {
        try {
            // GDAL writes to a temp file, so outFile appears only after a zero result.
            val tempFile = getTempFile(outFile)
            tileWriter.fillWarpConfig(gdalSource, tileX, tileY, zoom, tempFile, gdalOptions)
            val res = gdal.warp(gdalSource)

            if (res == 0) {
                tempFile.renameTo(outFile)
            }

            // A non-zero result deletes the temp file and returns false.
            if (res != 0) {
                tempFile.delete()
                return false
            }
        } catch (e: IOException) {
            Logger.logError(e)
            return false
        }
        return true
    }

    override fun init(ctx: Context, config: ActivityResultHandler) {}
}
