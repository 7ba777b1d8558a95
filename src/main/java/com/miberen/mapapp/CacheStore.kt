package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.logError

/**
 * One instance per process via SingletonHolder. It holds the application context, never the
 * caller's.
 */
class CacheStore private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val database = CacheDbHelper(appContext).writableDatabase

    /**
     * Returns null when no row has this id. If there are several, the newest _id wins because
     * queryEntries orders by _id DESC.
     */
    fun getValue(uniqueCacheId: String): String? {
        val l = queryEntries("cacheId=?", arrayOf(uniqueCacheId))
        return if (l.isNotEmpty()) l.first().value else null
    }

    /**
     * Update-or-insert keyed on cacheId. lastUpdate is set to the current time in both cases.
     * cacheId goes into the values only on insert, since update already matches on it.
     */
    fun putValue(uniqueCacheId: String, value: String) {
        val cv = ContentValues()
        cv.put("value", value)
        cv.put("lastUpdate", System.currentTimeMillis())
        val l = queryEntries("cacheId=?", arrayOf(uniqueCacheId))
        if (l.isNotEmpty()) database.update("cached", cv, "cacheId=?", arrayOf(uniqueCacheId))
        else {
            cv.put("cacheId", uniqueCacheId)
            database.insert("cached", "_id", cv)
        }
    }

    /**
     * Query errors are logged and give an empty list, so callers see a failure as a missing entry.
     * Without orderBy, the newest rows come first.
     */
    private fun queryEntries(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String? = null,
        limit: String? = null
    ): List<CacheEntry> {
        val list = ArrayList<CacheEntry>()
        val orderByMod = orderBy ?: "_id DESC"

        try {
            database.query(
                "cached",
                arrayOf("_id", "cacheId", "value", "lastUpdate"),
                selection,
                selectionArgs,
                null,
                null,
                orderByMod,
                limit
            )?.use { c ->
                while (c.moveToNext()) {
                    val e = CacheEntry()
                    e.rowId = c.getLong(c.getColumnIndex("_id"))
                    e.cacheId = c.getString(c.getColumnIndex("cacheId"))
                    e.value = c.getString(c.getColumnIndex("value"))
                    e.lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"))

                    list.add(e)
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
        return list
    }

    class CacheEntry {
        var rowId: Long = -1L
        var cacheId: String? = null
        var value: String? = null
        var lastUpdate: Long = -1L
    }

    private class CacheDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "cached_resources.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // cacheId is not declared unique. Duplicates are avoided only by putValue checking
            // before it inserts.
            db.execSQL("CREATE TABLE IF NOT EXISTS cached (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,cacheId TEXT NOT NULL, value TEXT,lastUpdate INTEGER);")
        }

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object : SingletonHolder<CacheStore, Context>(::CacheStore)
}
