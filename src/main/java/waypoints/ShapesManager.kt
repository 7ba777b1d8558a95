/*
 * Keeps imported shapes in one SQLite table, shapes, of shapes.db, through a single writable
 * connection opened when the instance is built. store turns a StyleSource into a row holding its
 * GeoJSON and the coordinates of its first point. query and getByIds read rows back as
 * LocationEntry lists sorted by name, and getSource rebuilds a StyleSource from the stored text.
 * update and delete change rows by _id.
 */
package waypoints

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import app.style.StyleSource
import com.miberen.mapapp.LocationEntry
import com.miberen.mapapp.SingletonHolder

/**
 * The stored shapes: one row per imported shape file with its name, description, import time,
 * folder, the location of its first point and its GeoJSON text.
 */
class ShapesManager private constructor(context: Context) {

    /**
     * SingletonHolder is given the private constructor, so instances are only had through the
     * companion.
     */
    companion object : SingletonHolder<ShapesManager, Context>(::ShapesManager)

    private class DbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "shapes.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS shapes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, " +
                    "description TEXT, timestamp INTEGER, parentId INTEGER NOT NULL DEFAULT -1, lat REAL, lon REAL, data TEXT);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Opened with the application context, so the helper holds no shorter-lived context.
     */
    private val database: SQLiteDatabase = DbHelper(context.applicationContext).writableDatabase

    /** Stores the shape under the name; returns its id. */
    fun store(source: StyleSource, name: String): Long {
        // With no points, first is null and lat and lon are stored as NULL; query then leaves that
        // entry without a location.
        val first = source.allPoints().firstOrNull()
        val cv = ContentValues().apply {
            put("name", name)
            put("timestamp", System.currentTimeMillis())
            put("lat", first?.lat)
            put("lon", first?.lon)
            put("data", source.geoJson)
        }
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return database.insert("shapes", null, cv)
    }

    /** The shapes the selection picks (columns of the shapes table), by name. */
    fun query(selection: String?, selectionArgs: Array<String>?): ArrayList<LocationEntry> {
        val result = ArrayList<LocationEntry>()
        database.query("shapes", arrayOf("_id", "name", "timestamp", "description", "lat", "lon"),
            selection, selectionArgs, null, null, "name").use { c ->
            while (c.moveToNext()) {
                result.add(LocationEntry(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), false).apply {
                    // Only lat is checked for NULL; store writes lat and lon from the same point,
                    // so they are NULL together.
                    if (!c.isNull(4)) location = Location("shape").apply { latitude = c.getDouble(4); longitude = c.getDouble(5) }
                })
            }
        }
        return result
    }

    /**
     * Runs one query per id in the given order: an unknown id adds nothing, and a repeated id adds
     * its entry again.
     */
    fun getByIds(ids: LongArray): List<LocationEntry> = ids.flatMap { query("_id=?", arrayOf(it.toString())) }

    /** The shape's elements, null for an unknown id. */
    fun getSource(id: Long): StyleSource? =
        database.query("shapes", arrayOf("data"), "_id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) StyleSource(c.getString(0)) else null
        }

    fun update(id: Long, name: String?, description: String?) {
        val cv = ContentValues().apply {
            // A null name or description stores NULL over the old value.
            put("name", name)
            put("description", description)
        }
        database.update("shapes", cv, "_id=?", arrayOf(id.toString()))
    }

    fun delete(ids: LongArray) {
        ids.forEach { database.delete("shapes", "_id=?", arrayOf(it.toString())) }
    }
}
