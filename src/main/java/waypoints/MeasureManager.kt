package waypoints

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.SingletonHolder
import model.Shape

/**
 * The stored distance and area measurements (one row per [Shape]). Instances come from
 * getInstance; the constructor opens the database.
 */
class MeasureManager private constructor(context: Context) {

    companion object : SingletonHolder<MeasureManager, Context>(::MeasureManager)

    private class MeasureDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "measurements.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "name TEXT, comment TEXT, type INTEGER NOT NULL DEFAULT 0, date INTEGER, thumbnailPath TEXT);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private val database: SQLiteDatabase = MeasureDbHelper(context.applicationContext).writableDatabase

    private fun read(c: Cursor) = Shape(c.getLong(0), c.getString(1)).apply {
        comment = c.getString(2)
        type = Shape.DownloadListener.entries[c.getInt(3)]
        date = c.getLong(4)
        thumbnailPath = c.getString(5)
    }

    private fun query(selection: String?, args: Array<String>?): ArrayList<Shape> {
        val result = ArrayList<Shape>()
        database.query("measurements", arrayOf("_id", "name", "comment", "type", "date", "thumbnailPath"),
            selection, args, null, null, "date DESC").use { c ->
            while (c.moveToNext()) result.add(read(c))
        }
        return result
    }

    /** All measurements, newest first. */
    fun loadMeasurements(): List<Shape> = query(null, null)

    fun getMeasurement(id: Long): Shape? = query("_id=?", arrayOf(id.toString())).firstOrNull()

    /**
     * Inserts a shape that has no id yet (-1) and gives it its new id; updates the row of one that
     * has.
     */
    fun save(shape: Shape) {
        val cv = ContentValues().apply {
            put("name", shape.name)
            put("comment", shape.comment)
            put("type", shape.type.ordinal)
            put("date", shape.date)
            put("thumbnailPath", shape.thumbnailPath)
        }
        if (shape.id == -1L) {
            shape.id = database.insert("measurements", null, cv)
        } else {
            database.update("measurements", cv, "_id=?", arrayOf(shape.id.toString()))
        }
    }

    /** @return how many rows were deleted. */
    fun deleteMeasurements(ids: Array<Long>): Int {
        if (ids.isEmpty()) return 0
        val placeholders = ids.joinToString(",") { "?" }
        return database.delete("measurements", "_id IN ($placeholders)", ids.map { it.toString() }.toTypedArray())
    }
}
