package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Installs the GDAL/PROJ definitions below the cache root at app start.
 */
class GDALAppStartInitializer : MapDataInitializer() {
    override fun initialize(ctx: Context, tile_dir: File) {
        GdalDefsInstaller.installGdalDefs(ctx, tile_dir)
    }
}
