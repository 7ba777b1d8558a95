/*
 * Loads the native GDAL libraries, points GDAL and PROJ at the definitions directory stored in
 * preferences, and exposes native calls for source info, SRS info and warping. Callers fill a
 * WarpConfig with source, destination, bounds and tile size, then pass it to warp, which checks
 * both paths before calling nativeWarp.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.File

class AGDL(ctx: Context) {
    companion object {
        /**
         * Runs once when the class is first initialised, before any instance is built; exceptions
         * are logged, not rethrown.
         */
        init {
            try {
                System.loadLibrary("c++_shared")
                System.loadLibrary("proj")
                System.loadLibrary("gdal")
                System.loadLibrary("agdl")
            } catch (e: Exception) {
                AppLogger.logError(e)
            }
        }
    }

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
        // Requires the definitions directory to be stored in preferences already; otherwise
        // constructing throws.
        val defsDir = prefs.getString("gdal_defs_dir", null)
            ?: throw IllegalStateException("GDAL not initialized!")
        val defsDirD = File(defsDir)
        setEnv("GDAL_DATA", defsDirD.absolutePath + "/")
        setEnv("PROJ_LIB", defsDirD.absolutePath + "/")
        setEnv("PROJ_DEBUG", "true")
        // The WMS cache sits beside the definitions directory, in its parent; mkdir creates only
        // this last folder.
        val cacheDir = File(defsDirD.parentFile, "wmscache")
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        setEnv("GDAL_DEFAULT_WMS_CACHE_PATH", cacheDir.absolutePath)
    }

    fun warp(wc: WarpConfig): Int {
        // Returns 2 without touching native code when either path is null; otherwise returns
        // nativeWarp's result.
        if (wc.destPath == null || wc.sourcePath == null) {
            return 2
        }

        AppLogger.logInfo("gdalwarp -te ${wc.minX} ${wc.minY} ${wc.maxX} ${wc.maxY} -ts 256 256")

        return nativeWarp(wc.sourcePath, wc.destPath!!, wc.minX, wc.minY, wc.maxX, wc.maxY, wc.tileSize, wc.srs)
    }

    external fun getInfo(sourcePath: String): String

    external fun getSRSInfo(sourcePath: String): String

    external fun nativeWarp(
        sourcePath: String,
        destPath: String,
        minX: Double,
        minY: Double,
        maxX: Double,
        maxY: Double,
        tileSize: Int,
        srs: String?
    ): Int

    external fun setEnv(name: String, value: String): Int

    class WarpConfig(
        val sourcePath: String?
    ) {
        constructor(inFile: File) : this(inFile.absolutePath)

        var destPath: String? = null
        var minX = 0.0
        var minY = 0.0
        var maxX = 0.0
        var maxY = 0.0
        var srs: String? = null
        var dstSrs: String? = null
        var tileSize: Int = 256

        override fun toString(): String {
            return "gdalwarp -te $minX $minY $maxX $maxY -ts $tileSize $tileSize $sourcePath $destPath"
        }
    }
}
