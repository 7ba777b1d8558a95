/*
 * Holds the sync state used by SyncClient: a cached session token read from the "sync" shared
 * preferences, and a local SQLite log of item changes. Instances come from the SingletonHolder
 * companion built on the private constructor, which opens the writable database at once.
 */
package sync

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import com.miberen.mapapp.SingletonHolder
import java.sql.SQLException

class SyncStore private constructor(context: Context) {

    companion object SyncStoreSingleton : SingletonHolder<SyncStore, Context>(::SyncStore)

    private class SyncDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "sync.db", null, 1) {

        companion object {
            /**
             * Each row records one change: the server's global id, the local item id, the item and
             * change codes from SyncClient, a direction flag and a millisecond timestamp.
             */
            private val createSql = "CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "global_sync_id INTEGER NOT NULL," +
                    "local_item_id INTEGER NOT NULL," +
                    "item_type INTEGER NOT NULL," +
                    "change_type INTEGER NOT NULL," +
                    "sync_dir INTEGER NOT NULL," +
                    "change_time INTEGER NOT NULL);"
        }

        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(createSql)
            } catch (e: SQLException) {
                Logger.logException(e)
            }
        }

        override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, i: Int, i1: Int) {}
    }

    private val appContext: Context = context.applicationContext
    private val database: SQLiteDatabase = SyncDbHelper(appContext).writableDatabase
    /**
     * Looked up on each access instead of being held in a field.
     */
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences("sync", Context.MODE_PRIVATE)
    private var sessionToken: String? = null

    /**
     * return the session token or null if not signed in
     */
    fun getSessionToken(): String? {
        // The first non-null token read from preferences is cached, and after that preferences are
        // not read again.
        if (sessionToken == null) {
            val sesstok = prefs.getString("sesstok", null)
            if (sesstok != null) {
                sessionToken = sesstok
            }
        }
        return sessionToken
    }

    fun recordChange(itemType: Int, globalSyncId: Long, localItemId: Long, changeType: Int, changeTime: Long, syncDir: Int) {
        val values = ContentValues()
        values.put("item_type", itemType)
        values.put("global_sync_id", globalSyncId)
        values.put("local_item_id", localItemId)
        values.put("change_type", changeType)
        values.put("change_time", changeTime)
        values.put("sync_dir", syncDir)
        database.insert("sync", null, values)
    }
}
