/*
 * Keeps the map layers in the "layers" table of layers.db and builds TiledMapLayer objects from
 * its rows. Every read goes through queryRows, which turns each row into a LayerRow. toInfo
 * reduces a row for listings, and createLayer resolves the row's class through ServiceLocator,
 * initializes user-defined layers from toConfig and applies opacity and layer type. The add
 * methods share their columns through userLayerValues, and insert stores the row, gives the layer
 * its new id and reads the row back. setCallback must be called before getTiledMapLayer for the
 * layers built there to load asynchronously.
 */
package waypoints

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DatabaseTaskBase
import com.miberen.mapapp.FileBasedMapLayer
import com.miberen.mapapp.LocalCacheLayer
import com.miberen.mapapp.LocalMapLayer
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import model.BoundingBox
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Repository of the map layers: the pre-installed base layers and overlays the map provider
 * writes into the "layers" table (populateLayers/migrateLayers) and the layers the user adds.
 */
class LayerRepository private constructor(ctx: Context) : DatabaseProvider {

    /**
     * saveLayer and addLocalRenderedLayer build their rows with this context, not with a caller's
     * one.
     */
    private val appContext = ctx.applicationContext
    /**
     * Opening the database here runs LayersDbHelper, so the first instance creates the tables and
     * has populateLayers fill them.
     */
    private val database = LayersDbHelper(appContext).writableDatabase

    /**
     * Handed to every loaded layer that loads its tile server data asynchronously.
     */
    private var callback: TiledMapLayer.TileLoadCallback? = null

    override fun getDatabase(): SQLiteDatabase = database

    /**
     * isOverlay is true only for overlay 1, so a layer stored with 2 (base layer and overlay)
     * reports false.
     */
    class LayerInfo(
        val id: Long,
        val name: String?,
        val className: String,
        val isCustom: Boolean,
        val isOverlay: Boolean,
        /** The area the layer covers, as stored with it; null when none is known. */
        val bbox: BoundingBox?
    )

    class VersionInfo(private val version: Int, private val time: Long) {
        fun version() = version
        fun timestamp() = time
    }

    /**
     * Only layers built after this call are affected; null stops asynchronous loading for them.
     */
    fun setCallback(cb: TiledMapLayer.TileLoadCallback?) {
        callback = cb
    }

    /**
     * Build the layer stored under [id]. With [useDefault] the first active base layer stands in
     * for an unknown id. Errors go to [log]; the result is then null.
     */
    @JvmOverloads
    fun getTiledMapLayer(ctx: Context, id: Long, useDefault: Boolean = false, log: MessageLog? = null): TiledMapLayer? {
        var row = queryRows("_id=?", arrayOf(id.toString()), null).firstOrNull()
        if (row == null && useDefault) {
            // Falls back to the lowest _id that is not a pure overlay (0 or 2 pass) and not
            // hidden.
            row = queryRows("overlay!=? AND hidden=?", arrayOf("1", "0"), "1").firstOrNull()
        }
        // The error is written only when a log was passed; the result is null either way.
        if (row == null) {
            log?.addError("Layer $id", "No layer with this id")
            return null
        }
        return createLayer(ctx, row, log)
    }

    fun listLayers(selection: String?, selectionArgs: Array<String>?): List<LayerInfo> {
        // A null selection lists every row, ordered by _id.
        return queryRows(selection, selectionArgs, null).map { it.toInfo() }
    }

    fun getLayerInfo(id: Long): LayerInfo? {
        return queryRows("_id=?", arrayOf(id.toString()), null).firstOrNull()?.toInfo()
    }

    fun isActive(id: Long): Boolean {
        // An unknown id gives false, since null is not equal to false.
        return queryRows("_id=?", arrayOf(id.toString()), null).firstOrNull()?.hidden == false
    }

    fun setActive(id: Long, active: Boolean) {
        update(id, ContentValues().apply { put("hidden", if (active) 0 else 1) })
    }

    /**
     * A base layer that may also be shown as an overlay is stored with overlay 2.
     */
    fun setOverlay(id: Long, asOverlay: Boolean) {
        // false stores 0, so a layer stored as a pure overlay (1) becomes a base layer.
        update(id, ContentValues().apply { put("overlay", if (asOverlay) 2 else 0) })
    }

    fun updateLayerOpacity(id: Long, opacity: Int) {
        update(id, ContentValues().apply { put("opacity", opacity) })
    }

    fun update(id: Long, values: ContentValues): Int {
        // Returns the number of changed rows, 0 for an unknown id.
        return database.update("layers", values, "_id=?", arrayOf(id.toString()))
    }

    fun removeLayer(id: Long): Boolean {
        return database.delete("layers", "_id=?", arrayOf(id.toString())) > 0
    }

    /**
     * The newest row of layers_meta, written by populateLayers.
     */
    fun getVersionInfo(): VersionInfo? {
        // The highest _id counts as newest; use closes the cursor even on the early return.
        database.query("layers_meta", arrayOf("version", "time"), null, null, null, null, "_id DESC", "1")?.use { c ->
            if (c.moveToFirst()) {
                return VersionInfo(c.getInt(0), c.getLong(1))
            }
        }
        return null
    }

    /**
     * Store an online layer the user configured and return it with its new id.
     */
    fun addLayer(ctx: Context, layer: TiledMapLayer, cacheIntern: Boolean, overlay: Boolean, bbox: BoundingBox?): LayerInfo? {
        val cv = userLayerValues(ctx, layer, layer.displayName(ctx), cacheIntern, bbox, layer.zoomMin, layer.zoomMax)
        cv.put("overlay", if (overlay) 1 else 0)
        // The keys scheme, suffix and ext are the ones toConfig reads back.
        cv.put("url", layer.baseUrl)
        // an online layer of the user is built again from its URL scheme, suffix and image type
        (layer as? CustomTileCacheInfo)?.config?.let {
            cv.put("cache_name", it.localCacheName)
            cv.put("extras", JSONObject().put("scheme", it.urlScheme).put("suffix", it.cacheName).put("ext", it.imgFileExt).toString())
        }
        return insert(cv, layer)
    }

    /**
     * Store a layer read from a local map file (archive, MBTiles...).
     */
    fun saveLayer(layer: TiledMapLayer, file: File, label: String, cacheName: String?, bbox: BoundingBox?,
                  minZoom: Int, maxZoom: Int, extras: String?, cacheIntern: Boolean): LayerInfo? {
        val cv = userLayerValues(appContext, layer, label, cacheIntern, bbox, minZoom, maxZoom)
        // Layers from local files are always stored as base layers.
        cv.put("overlay", 0)
        cv.put("path", file.absolutePath)
        cv.put("cache_name", cacheName)
        cv.put("extras", extras)
        return insert(cv, layer)
    }

    /**
     * Store a map rendered from a local file together with its render configuration.
     */
    fun addLocalRenderedLayer(layer: TiledMapLayer, file: File, label: String, cacheIntern: Boolean, cacheName: String?,
                              extras: String, bbox: BoundingBox?, minZoom: Int, maxZoom: Int, configNote: String?,
                              loaderDesc: String?): LayerInfo? {
        val cv = userLayerValues(appContext, layer, label, cacheIntern, bbox, minZoom, maxZoom)
        cv.put("overlay", 0)
        cv.put("path", file.absolutePath)
        cv.put("cache_name", cacheName)
        cv.put("extras", extras)
        cv.put("config_note", configNote)
        cv.put("desc", loaderDesc)
        return insert(cv, layer)
    }

    /**
     * Copy the layers database into [dir], e.g. to send it along with a report.
     */
    @Throws(IOException::class)
    fun cacheFileFor(dir: File): File {
        val target = File(dir, DB_NAME)
        // overwrite true replaces a copy already in dir; the source is the file the helper opened.
        appContext.getDatabasePath(DB_NAME).copyTo(target, true)
        return target
    }

    /**
     * user_defined 1 makes createLayer call initialize with toConfig; hidden 0 makes the new layer
     * active. The bbox is stored as north,east,south,west, e.g. "48.2,11.7,48.0,11.4", and read
     * back with BoundingBox.fromString.
     */
    private fun userLayerValues(ctx: Context, layer: TiledMapLayer, label: String, cacheIntern: Boolean,
                                bbox: BoundingBox?, minZoom: Int, maxZoom: Int): ContentValues {
        return ContentValues().apply {
            put("label", label)
            put("class", layer.javaClass.name)
            put("user_defined", 1)
            put("cache_intern", if (cacheIntern) 1 else 0)
            put("bulkdownload", 1)
            put("min_zoom", minZoom)
            put("max_zoom", maxZoom)
            put("opacity", layer.opacity.toInt())
            put("hidden", 0)
            if (bbox != null) {
                put("bbox", "${bbox.north},${bbox.east},${bbox.south},${bbox.west}")
            }
        }
    }

    private fun insert(cv: ContentValues, layer: TiledMapLayer): LayerInfo? {
        // insert returns -1 on failure; the layer then keeps its old id and null is returned.
        val id = database.insert("layers", BaseColumns._ID, cv)
        if (id == -1L) return null
        layer.id = id
        return queryRows("_id=?", arrayOf(id.toString()), null).firstOrNull()?.toInfo()
    }

    private fun createLayer(ctx: Context, row: LayerRow, log: MessageLog?): TiledMapLayer? {
        return try {
            val provider = ServiceLocator.getInstance(ctx)
            // A null from resolveLayerClass falls back to loading the class by its stored name.
            val clazz = provider.resolveLayerClass(row.className) ?: Class.forName(row.className)
            val layer = provider.createLayer(clazz)
            layer.id = row.id
            // Built-in layers get no initialize call and no LayerConfig.
            if (row.userDefined) {
                layer.initialize(ctx, row.toConfig(), log)
            }
            // A NULL opacity column keeps the layer's own opacity.
            row.opacity?.let { layer.opacity = it.toFloat() }
            layer.layerType = when (row.overlay) {
                1 -> TiledMapLayer.LayerType.Overlay
                2 -> TiledMapLayer.LayerType.BaseLayerAndOverlay
                else -> TiledMapLayer.LayerType.BaseLayer
            }
            // Loading starts only when setCallback supplied a callback.
            callback?.let { layer.loadAsync(ctx, it) }
            layer
        } catch (e: Exception) {
            log?.addError(row.label ?: row.className, e.message ?: e.javaClass.name)
            null
        }
    }

    private fun queryRows(selection: String?, selectionArgs: Array<String>?, limit: String?): List<LayerRow> {
        val list = ArrayList<LayerRow>()
        database.query("layers", null, selection, selectionArgs, null, null, "_id", limit)?.use { c ->
            while (c.moveToNext()) {
                list.add(LayerRow(c))
            }
        }
        return list
    }

    /**
     * One row of the layers table.
     */
    private class LayerRow(c: Cursor) {
        /**
         * Every column is read by name when the row is created; a missing column makes
         * getColumnIndexOrThrow throw.
         */
        val id = c.getLong(c.getColumnIndexOrThrow("_id"))
        val label: String? = c.getString(c.getColumnIndexOrThrow("label"))
        val className: String = c.getString(c.getColumnIndexOrThrow("class"))
        val userDefined = c.getInt(c.getColumnIndexOrThrow("user_defined")) == 1
        val minZoom = c.getInt(c.getColumnIndexOrThrow("min_zoom"))
        val maxZoom = c.getInt(c.getColumnIndexOrThrow("max_zoom"))
        val overlay = c.getInt(c.getColumnIndexOrThrow("overlay"))
        val hidden = c.getInt(c.getColumnIndexOrThrow("hidden")) == 1
        val opacity: Int? = c.getColumnIndexOrThrow("opacity").let { if (c.isNull(it)) null else c.getInt(it) }
        val url: String? = c.getString(c.getColumnIndexOrThrow("url"))
        val cacheName: String? = c.getString(c.getColumnIndexOrThrow("cache_name"))
        val cacheIntern = c.getInt(c.getColumnIndexOrThrow("cache_intern")) == 1

        val bbox: BoundingBox? = c.getString(c.getColumnIndexOrThrow("bbox"))?.let { BoundingBox.fromString(it) }

        fun toInfo() = LayerInfo(id, label, className, userDefined, overlay == 1, bbox)

        val path: String? = c.getString(c.getColumnIndexOrThrow("path"))
        val extras: String? = c.getString(c.getColumnIndexOrThrow("extras"))

        /**
         * A layer read from a file (MBTiles...) gets its file back; one rendered from a map file
         * (OZI...) its file and render options (extras), its tiles kept as .jpg as the add screen renders them; a local tile folder (LocalCacheLayer)
         * its folder and the tile file extension kept in extras.
         */
        fun toConfig(): TiledMapLayer.LayerConfig {
            // The checks run in order, so a FileBasedMapLayer with a path gets a FileConfig even
            // if a later branch would also match.
            if (path != null && FileBasedMapLayer::class.java.isAssignableFrom(Class.forName(className))) {
                return FileBasedMapLayer.FileConfig(path, label ?: "", minZoom, maxZoom)
            }
            // A missing "scheme" throws; a missing suffix or ext reads as "" and is turned into
            // null.
            if (className == CustomTileCacheInfo::class.java.name && extras != null) {
                val e = JSONObject(extras)
                return CustomTileCacheInfo.TileCacheInitConfig(e.getString("scheme"), url, e.optString("suffix").ifEmpty { null },
                    label ?: "", cacheName ?: "", e.optString("ext").ifEmpty { null }, null, minZoom, maxZoom, 256, cacheIntern, false)
            }
            if (path != null && LocalMapLayer::class.java.isAssignableFrom(Class.forName(className))) {
                return LocalMapLayer.Config(url ?: "", label ?: "", cacheName, ".jpg", minZoom, maxZoom, 256, true, false, null, path, extras)
            }
            // For a LocalCacheLayer the extras column holds only the tile file extension.
            val tileExt = if (className == LocalCacheLayer::class.java.name) extras else null
            return TiledMapLayer.LayerConfig(url ?: "", label ?: "", cacheName, tileExt, minZoom, maxZoom,
                256, true, overlay == 1, path)
        }
    }

    private class LayersDbHelper(private val ctx: Context) :
        SQLiteOpenHelper(ctx, DB_NAME, null, ServiceLocator.getInstance(ctx).dbVersion) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_LAYERS)
            db.execSQL(CREATE_LAYERS_META)
            // The tables are created first, so populateLayers can write into them.
            ServiceLocator.getInstance(ctx).populateLayers(ctx, db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // No tables are created here; the migration is done entirely by migrateLayers.
            ServiceLocator.getInstance(ctx).migrateLayers(ctx, db, oldVersion, newVersion)
        }
    }

    companion object : DatabaseTaskBase<LayerRepository>(::LayerRepository) {
        /**
         * Used by the helper and by cacheFileFor, so both name the same file.
         */
        private const val DB_NAME = "layers.db"

        /**
         * Columns populateLayers/fillLayerValues write, the hidden flag migrateLayers keeps, and
         * what user-added layers need to be built again.
         */
        private const val CREATE_LAYERS = "CREATE TABLE IF NOT EXISTS layers (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "label TEXT, desc TEXT, class TEXT NOT NULL, user_defined INTEGER NOT NULL DEFAULT 0, " +
            "cache_intern INTEGER NOT NULL DEFAULT 0, bulkdownload INTEGER NOT NULL DEFAULT 0, " +
            "min_zoom INTEGER NOT NULL DEFAULT 0, max_zoom INTEGER NOT NULL DEFAULT 0, crs TEXT, opacity INTEGER, " +
            "overlay INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0, url TEXT, path TEXT, " +
            "cache_name TEXT, extras TEXT, config_note TEXT, bbox TEXT);"

        private const val CREATE_LAYERS_META = "CREATE TABLE IF NOT EXISTS layers_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "version INTEGER, time INTEGER);"
    }
}
