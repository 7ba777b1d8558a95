package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.pow

/**
 * Read a specific tile from a tile database.
 */
class TileDbReader {

    /**
     * Load a tile bitmap from the sqlite tile db.
     *
     * @param db The SQLiteDatabase to use.
     * @param x The tile's x value.
     * @param y The tile's y value.
     * @param zoomLvl The tile's zoom level.
     *
     * @return The tile bitmap or 'null' if not found.
     */
    fun loadTileBitmap(db: SQLiteDatabase, x: Long, y: Long, zoomLvl: Int): Bitmap? {
        // Null when no row matches or the blob cannot be decoded as a bitmap.
        return queryTileBlob(db, x, y, zoomLvl)?.let { buffer ->
            BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
        }
    }

    fun loadTileBitmapFor(db: SQLiteDatabase, tile: Tile): Bitmap? {
        return loadTileBitmap(db, tile.x, tile.y, tile.zoom)
    }

    fun queryTileBlob(db: SQLiteDatabase, tx: Long, ty: Long, zoom: Int): ByteArray? {
        // The table stores TMS rows counted from the south, so y is flipped. For example, zoom 3
        // and ty 1 give 8 - 1 - 1 = 6.
        val y = (2.0.pow(zoom.toDouble()).toLong() - ty - 1).toString()
        val selectionArgs = arrayOf(tx.toString(), y, zoom.toString())

        return db.rawQuery(
            "select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?", selectionArgs
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first matching row is used.
                return cursor.getBlob(cursor.getColumnIndex("tile_data"))
            }
            null
        }
        return null
    }

}
