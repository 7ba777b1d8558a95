/*
 * Serves map tiles from an MBTiles SQLite file. initialize opens the file read-only, reads its
 * metadata for the zoom range and bounds, and keeps the database, which the tile overlay then
 * queries. Until that succeeds the database stays null and both zooms stay 0. createLoader hands
 * the file to MBTilesLoader.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import mapdata.MbTilesMetadata
import com.miberen.mapapp.R.string as StringRes
import java.io.File

/**
 * Implements a layer base on the .mbtiles file format.
 *
 */
abstract class MBTilesLayer : FileBasedMapLayer(), MapFormatHandler {
    override var minZoom = 0
    override var maxZoom = 0

    private val extensions = arrayOf(".mbtiles")

    private val formatName = "MBTiles"

    override val supportedExtensions = extensions

    override val name: String
        get() = formatName

    protected var database: SQLiteDatabase? = null
        private set
    private var dbInfo: MbTilesMetadata? = null

    /**
     * The zoom range of the file's metadata; read again once initialize opened the file.
     */
    private fun readZooms() {
        minZoom = dbInfo?.minZoom ?: 0
        maxZoom = dbInfo?.maxZoom ?: 0
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, log: MessageLog?) {
        super.initialize(ctx, initConfig, log)

        // A config that is not a FileConfig leaves the layer without a database and logs nothing.
        if (initConfig is FileBasedMapLayer.FileConfig) {
            val filePath = initConfig.filePath
            if (filePath != null) {
                val file = File(filePath)
                // A missing file is logged, and the method returns before anything is opened.
                if (!file.exists()) {
                    log?.addError(ctx.getString(StringRes.invalidFile), "The give file does not exist!")
                    return
                }
                database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                val dbInfo = MbTilesMetadata(database!!)
                this.dbInfo = dbInfo
                readZooms()
                // Uses the metadata bounds, or the tile box when there are none.
                val boundsBox = dbInfo.bounds ?: dbInfo.tileBox
                setBounds(boundsBox)
                updateBounds(boundsBox)
            } else {
                log?.addError(ctx.getString(StringRes.invalidFile), "The file is null")
            }
        }
    }

    /** A tile seed copies the file's tiles into the layer's cache. */
    override fun createOverlay(ctx: Context): TileOverlay? = object : TileOverlay {
        override fun checkTileFile(tileCol: Long, tileRow: Long, zoom: Int, tileDir: File): Boolean {
            // Returns false and writes nothing when no database is open or no blob exists for the
            // column, row and zoom.
            val blob = database?.let { TileDbReader().queryTileBlob(it, tileCol, tileRow, zoom) } ?: return false
            // tileDir is the target file itself; only its parent directories are created.
            tileDir.parentFile?.mkdirs()
            tileDir.writeBytes(blob)
            return true
        }

        override fun init(ctx: Context, result: ActivityResultHandler) {}
    }

    override fun createLoader(ctx: Context, mapFile: File, projectionRegistry: ProjectionManager?): MapLoader {
        return MBTilesLoader(mapFile)
    }
}
