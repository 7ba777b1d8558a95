/*
 * Reads an MBTiles file's metadata once, at construction, into a field that the bounds, zoom and
 * label getters answer from; a failed read leaves that field null and the load status failed.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import app.geo.Logger
import mapdata.MbTilesMetadata
import model.BoundingBox
import java.io.File

/**
 * [MapLoader] of an MBTiles file: bounds from its metadata (the tile coverage when it gives none),
 * always in web Mercator, nothing to warp.
 */
class MBTilesLoader(mapFile: File) : MapLoader() {

    override val loadResult: MapFormatHandler.LoadStatus

    private var metadata: MbTilesMetadata? = null

    init {
        loadResult = try {
            val db = SQLiteDatabase.openDatabase(mapFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            try {
                metadata = MbTilesMetadata(db)
            } finally {
                db.close()
            }
            MapFormatHandler.LoadStatus()
        } catch (e: Exception) {
            Logger.logError(e)
            MapFormatHandler.LoadStatus(false, e.localizedMessage ?: e.message)
        }
    }

    /**
     * Metadata bounds come first, then the tile coverage; with no metadata the box is empty, and
     * the zoom getters below give -1.
     */
    override fun getBounds(): BoundingBox = metadata?.let { it.bounds ?: it.tileBox } ?: BoundingBox.empty()

    override fun getGdalOptions(): String? = null

    override fun getImageSize(): Point? = null

    override fun initProjection(): String? = ProjectionManager.getInstance().getProj4String(3857)

    override val minZoom: Int get() = metadata?.minZoom ?: -1

    override val maxZoom: Int get() = metadata?.maxZoom ?: -1

    override val label: String? get() = metadata?.name
}
