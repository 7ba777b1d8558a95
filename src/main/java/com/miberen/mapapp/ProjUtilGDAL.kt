/*
 * Loads the proj and projutil_gdal native libraries when the class is first loaded. On
 * construction, it points the native PROJ_LIB variable at the directory stored in the
 * "gdal_defs_dir" preference so that transform can find its definitions. When that preference is
 * unset, no variable is set.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.File

class ProjUtilGDAL(ctx: Context) {

    companion object {
        init {
            try {
                System.loadLibrary("proj")
                System.loadLibrary("projutil_gdal")
            } catch (e: Exception) {
                AppLogger.logError(e)
            } catch (e: UnsatisfiedLinkError) {
                AppLogger.logError(Exception(e))
            }
        }
    }

    external fun transform(srcDef: String, dstDef: String, x: Double, y: Double): DoubleArray?

    external fun setEnv(key: String, value: String): Int

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val gdalDefsDirPath = prefs.getString("gdal_defs_dir", null)

        if (gdalDefsDirPath != null) {
            val gdalDefsDir = File(gdalDefsDirPath)

            if (!gdalDefsDir.exists()) {
                throw IllegalStateException("proj defs share dir does not exist !!")
            }

            setEnv("PROJ_LIB", "${gdalDefsDir.absolutePath}/")
            setEnv("PROJ_DEBUG", "true")
        }
    }

}
