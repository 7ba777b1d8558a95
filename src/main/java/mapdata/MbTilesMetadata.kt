package mapdata

import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.MercatorProjection
import com.miberen.mapapp.TileDbReader
import model.BoundingBox
import java.io.File

/**
 * Reads 'Metadata' information from mbtiles files.
 */
class MbTilesMetadata(private val database: SQLiteDatabase) {
    /** The bounding box parsed from the 'bounds' entry */
    var bounds: BoundingBox? = null
        private set

    /** The bounding box as from the DB-record. */
    var boundsText: String? = null
        private set

    /** The bounding box of the tile coverage */
    var tileBox: BoundingBox? = null
        private set

    /** The content of the 'description' entry */
    var description: String? = null
        private set

    /** The content of the 'format' entry */
    var format: String? = null
        private set

    /** The content of the 'maxzoom' entry (or max(zoom_level) if not present) */
    var maxZoom: Int = 0
        private set

    /** The content of the 'minzoom' entry (or min(zoom_level) if not present) */
    var minZoom: Int = 0
        private set

    /** The content of the 'name' entry */
    var name: String? = null
        private set

    /** The size of the tiles in pixels (256 unless a tile bitmap tells otherwise) */
    var tileSize: Int = 0
        private set

    /** The content of the 'type' entry */
    var type: String? = null
        private set

    /** The content of the 'version' entry */
    var version: String? = null
        private set

    /**
     * Tile extent at maxZoom; rows hold the flipped values computed below.
     */
    private var minColumn: Long = 0
    private var maxColumn: Long = 0
    private var minRow: Long = 0
    private var maxRow: Long = 0

    init {
        var minZoomPresent = false
        var maxZoomPresent = false

        this.tileSize = 256

        val cursor = database.query("metadata", arrayOf("name", "value"), null, null, null, null, null)
        cursor?.use {
            while (it.moveToNext()) {
                val key = it.getString(it.getColumnIndex("name"))
                val value = it.getString(it.getColumnIndex("value"))
                // Rows with a null key are skipped, and unknown keys are ignored.
                if (key != null) {
                    when (key) {
                        "name" -> name = value
                        "description" -> description = value
                        "format" -> format = value
                        "type" -> type = value
                        "version" -> version = value
                        "bounds" -> {
                            boundsText = value
                            // The entry holds four comma-separated numbers, and trailing empty
                            // parts are dropped. They go into BoundingBox in reverse order, so
                            // "-10,40,5,50" gives (50, 5, 40, -10). With fewer than four parts,
                            // bounds stays null. A non-numeric part throws NumberFormatException.
                            val parts = value!!.split(Regex(",")).dropLastWhile { part -> part.isEmpty() }.toTypedArray()
                            if (parts.size >= 4) {
                                this.bounds = BoundingBox(
                                        parts[3].toDouble(),
                                        parts[2].toDouble(),
                                        parts[1].toDouble(),
                                        parts[0].toDouble()
                                )

                            }
                        }
                        "minzoom" -> {
                            // Non-integer text throws NumberFormatException. Only when the entry
                            // is present are the tiles table fallbacks below skipped.
                            minZoom = value!!.toInt()
                            minZoomPresent = true
                        }
                        "maxzoom" -> {
                            this.maxZoom = value!!.toInt()
                            maxZoomPresent = true
                        }
                        else -> Unit
                    }
                }
            }
        }

        if (!minZoomPresent) {
            database.rawQuery("select min(zoom_level) from tiles", null)?.use {
                if (it.moveToFirst()) {
                    this.minZoom = it.getInt(0)
                }
            }
        }

        if (!maxZoomPresent) {
            database.rawQuery("select max(zoom_level) from tiles", null)?.use {
                if (it.moveToFirst()) {
                    this.maxZoom = it.getInt(0)
                }
            }
        }

        // The column and row extent is taken at maxZoom only, so tileBox describes the tiles of
        // the most detailed level.
        database.rawQuery("select min(tile_column) from tiles where zoom_level=?", arrayOf(this.maxZoom.toString()))?.use {
            if (it.moveToFirst()) {
                minColumn = it.getLong(0)
            }
        }

        database.rawQuery("select max(tile_column) from tiles where zoom_level=?", arrayOf(this.maxZoom.toString()))?.use {
            if (it.moveToFirst()) {
                maxColumn = it.getLong(0)
            }
        }

        // Stored rows are counted from the bottom. Subtracting them from 2^maxZoom - 1 flips them,
        // so at zoom 3 row 2 becomes 5. Because of the flip, minRow comes from the highest stored
        // row.
        val maxTile = Math.pow(2.0, this.maxZoom.toDouble()).toInt() - 1

        database.rawQuery("select max(tile_row) from tiles where zoom_level=?", arrayOf(this.maxZoom.toString()))?.use {
            if (it.moveToFirst()) {
                minRow = maxTile - it.getLong(0)
            }
        }

        database.rawQuery("select min(tile_row) from tiles where zoom_level=?", arrayOf(this.maxZoom.toString()))?.use {
            if (it.moveToFirst()) {
                maxRow = maxTile - it.getLong(0)
            }
        }

        // Tile size stays 256 unless one sample tile can be loaded, in which case that tile's
        // width is used.
        TileDbReader().loadTileBitmap(database, minColumn, minRow, maxZoom)?.let { bm ->
            tileSize = bm.width
        }

        val p = MercatorProjection()
        val minX = p.columnToLon(minColumn, maxZoom, this.tileSize)
        // A column's right edge is the next column's left edge, hence maxColumn + 1.
        val maxX = p.columnToLon(maxColumn + 1, maxZoom, this.tileSize)

        val maxY = p.rowToLat(minRow, this.maxZoom, this.tileSize)
        // Likewise, maxRow + 1 gives the far edge of the last row.
        val minY = p.rowToLat(maxRow + 1, this.maxZoom, this.tileSize)

        this.tileBox = BoundingBox(maxY, maxX, minY, minX)

    }

    /**
     * All reading happens in init, so the read-only database can be closed right after. Don't
     * query this instance's database later.
     */
    constructor(mbTilesFile: File) : this(SQLiteDatabase.openDatabase(mbTilesFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)) {
        database.close()
    }
}
