/*
 * Loads the native warp libraries once, configures GDAL from the definitions directory in
 * preferences, and keeps native warp instances in a map keyed by a caller id. A caller takes an id
 * from allocateId, gets a WarpInstance through getOrCreate, warps with it, then hands it to
 * release to free the native handle and drop the entry.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.File

/**
 * A singleton to manage warp instances allowing execution of gdal warp commands.
 */
class AGDLWarpFactory(ctx: Context) {
    companion object : LazyValue({
        AGDLWarpFactory(it as Context)
    }) {
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("proj")
            System.loadLibrary("gdal")
            System.loadLibrary("agdlwarp")
        }

        private var nextId = 0L

        // Synchronized on the companion, so concurrent callers get distinct ids counting up from
        // 0.
        @Synchronized
        fun allocateId(): Long {
            val result = nextId
            nextId++
            return result
        }
    }

    private external fun initGDAL(gdalDataDir: String, projLibDir: String, wmsCacheDir: String)

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Throws when the definitions directory has not been stored in preferences; GDAL data and
        // PROJ use the same path, with a trailing slash.
        val defsDir = prefs.getString("gdal_defs_dir", null) ?: throw IllegalStateException("GDAL not initialized!")
        val defsDirD = File(defsDir)
        val cacheDir = File(defsDirD.parentFile, "wmscache")
        if (!cacheDir.exists()) cacheDir.mkdir()
        initGDAL("${defsDirD.absolutePath}/", "${defsDirD.absolutePath}/", cacheDir.absolutePath)
    }

    private external fun newWarpInstance(srcPath: String, dstPath: String?, tileSize: Int): Long

    external fun releaseWarpInstance(instancePtr: Long)

    external fun getSourceInfo(path: String): String

    external fun warp(instancePtr: Long, destPath: String, minX: Double, minY: Double, maxX: Double, maxY: Double): Int

    class WarpInstance(private val warpFactory: AGDLWarpFactory, val instancePtr: Long, val javaThreadId: Long) {
        fun warp(warpConfig: AGDL.WarpConfig): Int {
            return warpFactory.warp(instancePtr, warpConfig)
        }

        override fun toString(): String {
            return "warpFactory: $warpFactory\ninstancePrt: $instancePtr\njavaThreadId: $javaThreadId"
        }
    }

    private val instances = HashMap<Long, WarpInstance>()

    @Synchronized
    private fun createInstance(id: Long, srcPath: String, dstPath: String?, tileSize: Int): WarpInstance {
        val handle = newWarpInstance(srcPath, dstPath, tileSize)
        val wi = WarpInstance(this, handle, id)
        instances[id] = wi
        return wi
    }

    fun getOrCreate(id: Long, inFile: String, dstPath: String?, tileSize: Int): WarpInstance {
        // Returns the cached instance for the id, so the paths and tile size passed later are
        // ignored once one exists.
        val inst = instances[id]
        return inst ?: createInstance(id, inFile, dstPath, tileSize)
    }

    @Synchronized
    fun release(agdlWarp: WarpInstance) {
        releaseWarpInstance(agdlWarp.instancePtr)
        // The key removed is javaThreadId, which createInstance set to the id it stored the
        // instance under.
        instances.remove(agdlWarp.javaThreadId)
    }

    /**
     * The first argument reaches the native warp as the instance pointer, which is why
     * WarpInstance passes its handle here; destPath must be set or the !! throws.
     */
    fun warp(id: Long, warpConfig: AGDL.WarpConfig): Int {
        return warp(
            id,
            warpConfig.destPath!!,
            warpConfig.minX,
            warpConfig.minY,
            warpConfig.maxX,
            warpConfig.maxY
        )
    }
}
