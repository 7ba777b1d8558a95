/*
 * Copies every asset file under the "proj", "proj8" and "gdal" asset folders into a "defs"
 * directory under the given cache root, then records that directory's absolute path in the default
 * shared preferences under "gdal_defs_dir". installGdalDefs drives copyAssetDir, which opens each
 * listed asset and hands it to copyStream to write and close. Separately, parseSourceInfo turns a
 * source-info JSON string into a ResponseData carrying the parsed JSON, an error message or a
 * palette flag.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.res.AssetManager
import androidx.preference.PreferenceManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Installs the proj/gdal definition files from the assets and parses GDAL source info JSON.
 */
object GdalDefsInstaller {

    /**
     * Both streams are closed even when copying throws, and an existing output file is truncated
     * and rewritten.
     */
    private fun copyStream(asset: InputStream, outFile: File) {
        asset.use { assetStream ->
            FileOutputStream(outFile).use { os ->
                assetStream.copyTo(os)
            }
        }
    }

    private fun copyAssetDir(mgr: AssetManager, subFolder: String, outDir: File) {
        // A null listing copies nothing, and files land flat in outDir under their own names.
        mgr.list(subFolder)?.forEach { sub ->
            val assetStream = mgr.open("$subFolder/$sub")
            val outFile = File(outDir, sub)
            outFile.exists()
            copyStream(assetStream, outFile)
        }
    }

    fun installGdalDefs(ctx: Context, cacheRoot: File) {
        val targetDir = File(cacheRoot, "defs")
        // mkdir creates only the last level, so cacheRoot must already exist or the copies below
        // fail with an IOException.
        if (!targetDir.exists()) {
            targetDir.mkdir()
        }

        val assetMgr = ctx.assets
        try {
            // All three folders share one target directory, so on equal file names "gdal" replaces
            // "proj8", which replaces "proj".
            copyAssetDir(assetMgr, "proj", targetDir)
            copyAssetDir(assetMgr, "proj8", targetDir)
            copyAssetDir(assetMgr, "gdal", targetDir)

            // Reached only when all three copies finish without an IOException.
            PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putString("gdal_defs_dir", targetDir.absolutePath).apply()
        } catch (e: IOException) {
            AppLogger.logError(e)
        }
    }

    fun parseSourceInfo(sourceInfoJsonString: String): ResponseData {
        val rd = ResponseData()
        try {
            val json = JSONObject(sourceInfoJsonString)
            // An "error" key marks the result cancelled with its text as the message, and success
            // keeps its default.
            if (json.has("error")) {
                rd.isCancelled = true
                rd.message = json.optString("error")
            } else {
                // no error reported, check the first band for a palette
                if (json.has("bands")) {
                    val jsonBands = json.getJSONArray("bands")
                    if (jsonBands.length() > 0) {
                        val band = jsonBands.getString(0)
                        if (band != null) {
                            // Locale.US keeps the lowercasing independent of the device locale;
                            // e.g. a first band of "Band 1 Palette" gives true, "Band 1 Gray"
                            // gives false.
                            rd.isSuccess = band.lowercase(Locale.US).indexOf("palette") != -1
                        }
                    }
                }
            }
            rd.json = json
        } catch (e: JSONException) {
            rd.isCancelled = true
            rd.message = e.localizedMessage ?: e.message
        }
        return rd
    }
}
