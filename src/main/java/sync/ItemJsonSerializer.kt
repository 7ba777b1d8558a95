package sync

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON body the sync server takes for waypoints: "type", the local id of the first
 * item ("inst_local_id", which SyncClient records against the returned global id), the schema
 * version and every column of each waypoints row with its photo paths.
 */
class ItemJsonSerializer {

    fun serialize(ctx: Context, db: SQLiteDatabase, dbVersion: Int, ids: LongArray): JSONObject {
        val json = JSONObject()
        json.put("type", "waypoint")
        json.put("db_version", dbVersion)
        if (ids.isNotEmpty())
            json.put("inst_local_id", ids[0])
        val items = JSONArray()
        for (id in ids) {
            db.query("waypoints", null, "_id = ?", arrayOf(id.toString()), null, null, null).use { c ->
                if (c.moveToFirst()) {
                    val item = rowToJson(c)
                    val photos = JSONArray()
                    db.query("wp_photos", arrayOf("localFilePath"), "fk_wp_id = ?", arrayOf(id.toString()),
                        null, null, null).use { p ->
                        while (p.moveToNext()) photos.put(p.getString(0))
                    }
                    item.put("photos", photos)
                    items.put(item)
                }
            }
        }
        json.put("items", items)
        return json
    }

    private fun rowToJson(c: Cursor): JSONObject {
        val row = JSONObject()
        for (i in 0 until c.columnCount) {
            when (c.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> row.put(c.getColumnName(i), c.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> row.put(c.getColumnName(i), c.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> row.put(c.getColumnName(i), c.getString(i))
                else -> row.put(c.getColumnName(i), JSONObject.NULL)
            }
        }
        return row
    }
}
