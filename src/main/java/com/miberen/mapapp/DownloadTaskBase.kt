/*
 * Common base for download overlays: init does nothing, subclasses read callback but cannot set
 * it, and each download writes a side temp file.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File

abstract class DownloadTaskBase: TileOverlay {

    protected var callback: ActivityResultHandler.MapShareCallback? = null
        private set

    override fun init(ctx: Context, config: ActivityResultHandler) {
    }

    /**
     * The temporary file written while [outFile] is being downloaded.
     */
    protected fun getTempFile(outFile: File): File {
        // The temp file sits beside the target, so map.sqlite is written as map.sqlite.dwn.
        return File(outFile.parentFile, "${outFile.name}.dwn")
    }

}
