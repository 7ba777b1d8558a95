package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * The directory a layer's tiles are cached in, as the bulk-download database stores it.
 */
class CacheDirectoryResolver {
    companion object {
        fun resolve(ctx: Context, layer: TiledMapLayer): File? = File(layer.getFilePath(ctx))
    }
}
