/*
 * Stores waypoints, folders and photo file paths in a local SQLite database, and moves them
 * between that database and exchange file formats. The constructor is private, so instances come
 * through the companion, which hands RepositoryFactory to DatabaseTaskBase. On import, a
 * format-specific Importer fills a WaypointCollector, and insertGroup then writes the rows in one
 * transaction. On export, rows are loaded by id, photo files may be attached as extras, and a
 * format-specific Exporter writes the file. Folder membership is a parentId pointing at a row
 * whose itemType is 1. Updates and deletions report the affected ids to the registered
 * ExportListeners.
 */
package waypoints

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.BaseColumns
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import collection.EqualitySet
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DatabaseTaskBase
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import app.io.Exporter
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.FileImportListener
import com.miberen.mapapp.SyncJsonExporter
import app.io.AtlWaypointExporter
import app.io.AtlWaypointImporter
import formats.CsvExporter
import formats.GpxExporter
import formats.GpxImporter
import app.io.Importer
import formats.KmlExporter
import formats.KmlImporter
import formats.KmzExporter
import formats.KmzImporter
import formats.ParseOptions
import formats.WaypointCollector
import app.io.WaypointStreamImporter
import model.OverlayItem
import model.Waypoint
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import overlay.OverlayItemProvider
import sync.ItemJsonSerializer
import app.geo.CoordFormatUtils
import app.geo.CoordinateOption
import app.geo.DateFormatHelper
import app.geo.DistanceUnits
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PhotoHelper
import java.io.File
import java.io.IOException
import java.text.DecimalFormat

/**
 * Repository class for waypoint-specific access of the DB.
 *
 * @constructor
 * @param ctx The Android context used to create the DatabaseHelper instance.
 */
class WaypointRepository private constructor(ctx: Context) : DatabaseProvider, OverlayItemProvider,
    FileExporter {

    /**
     * Later steps use this application context rather than the caller's: the group description
     * string, the cache and photo directories, thumbnails and JSON serialization.
     */
    private val appContext = ctx.applicationContext
    /**
     * Opening the database here runs DatabaseHelper.onCreate or onUpgrade when needed, so every
     * method below works on a schema at DB_VERSION.
     */
    private val database = DatabaseHelper(ctx).writableDatabase
    /**
     * insertWaypointRecord calls dataChanged on this after each row it writes, so the platform
     * backup service learns that the data changed.
     */
    private val backupManager = BackupManager(ctx)

    /**
     * addListener and removeListener lock on this list before changing it.
     */
    private val listeners = ArrayList<ExportListener>()

    override fun getDatabase() = database

    /**
     * The companion also serves as the instance accessor: RepositoryFactory, handed to
     * DatabaseTaskBase, is the only code shown that calls the private constructor.
     */
    companion object : DatabaseTaskBase<WaypointRepository>(RepositoryFactory) {
        /**
         * getExportFormats reports these four formats; writeExportFile's when also handles further
         * formats.
         */
        private val supportedFormats: List<ExportFormat> =
            listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.CSV)

        /**
         * queryWaypoints uses this projection and reads each column back by name, so every entry
         * must match a column of the waypoints table in DatabaseHelper. The columns acc, tags and
         * source are never read.
         */
        private val columns = arrayOf(
            "_id",
            "name",
            "desc",
            "lat",
            "lon",
            "timestamp",
            "zoom",
            "icon",
            "hasAlt",
            "alt",
            "itemType",
            "isPinned",
            "parentId",
            "global_id"
        )

        /**
         * Returns the same array instance that queryWaypoints uses, so a caller that writes into
         * it changes the projection of every later query.
         */
        fun getColumnNames(): Array<String> = columns

        fun getExportFormats(): List<ExportFormat> = supportedFormats

        /**
         * Builds one text entry per waypoint, in list order: the description, a geo URI, and
         * optionally a coordinate block. A footer follows the last entry. With two waypoints the
         * entries begin "1. " and "2. "; a single waypoint gets no number.
         */
        fun buildShareText(activity: Activity, wps: List<Waypoint>): String {
            val coordUtils = CoordFormatUtils(activity)
            val ctx = activity.applicationContext
            val coordFormat = CoordFormatProvider.createFromDefaultPrefs(ctx)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // Defaults to true when the preference was never set; false drops the whole coordinate
            // block, the extra formats included.
            val additionalFormats =
                prefs.getBoolean("cb_share_wp_text_include_coordinates", true)

            // Only the stored value "all", which is also the default, turns on listing the other
            // formats. Any other value keeps just the line from coordFormat.
            val addAllFormats =
                prefs.getString("pref_list_share_wp_coordinate_formats", "all") == "all"

            val wpCount = wps.size
            val showNos = wpCount > 1
            val sb = StringBuilder()

            for (i in 0 until wpCount) {
                val wp = wps[i]
                val loc = wp.location

                if (showNos) {
                    sb.append("${i + 1}. ")
                }
                sb.append(buildDescription(ctx, wp)).append("\n\n")
                sb.append(ExportShareHelper.geoUri(loc)).append("\n\n")

                if (additionalFormats) {
                    sb.append(ctx.getString(R.string.coordinates)).append(":").append("\n\n")
                    // This line uses the format from the default preferences, and it is printed
                    // even when the list of other formats is turned off.
                    sb.append(coordFormat.formatLocationWithType(ctx, loc)).append("\n\n")

                    val lat = wp.latitude
                    val lon = wp.longitude

                    // The default format and the format lists are looked up again for each
                    // waypoint, inside the loop.
                    val defaultCoordFormat = coordUtils.getDefaultFormat(ctx)
                    val coordFormats = ArrayList<CoordinateOption>()
                    coordFormats.addAll(coordUtils.primaryFormats)
                    coordFormats.addAll(coordUtils.secondaryFormats)

                    // Each primary and secondary format is printed with its label, except the one
                    // equal to getDefaultFormat. A format that appears in both lists is printed
                    // twice.
                    if (addAllFormats) {
                        for (cf in coordFormats) {
                            if (cf != defaultCoordFormat) {
                                sb.append(coordUtils.formatCoordinates(ctx, cf, lat, lon))
                                    .append(" (${cf.label})").append("\n\n")
                            }
                        }
                    }
                }
            }
            // The footer is appended once after all entries, so an empty list yields only the
            // footer.
            sb.append("\n").append("---")
            sb.append("\n").append(ctx.getString(R.string.appName))
            sb.append("\n").append(AppHelper.getAppInfoText(ctx, true))

            return sb.toString()
        }

        /**
         * Produces the name, then " (desc)" only for a non-null, non-blank description, then a
         * newline, then an altitude line if hasAltitude. For example, name "Hut" with description
         * "  " gives "Hut\n".
         */
        private fun buildDescription(ctx: Context, wp: Waypoint): String {
            return StringBuilder().apply {
                append(wp.name)
                wp.description?.let { desc ->
                    if (desc.isNotBlank()) {
                        append(" ($desc)")
                    }
                }
                append("\n")

                if (wp.hasAltitude()) {
                    append(ctx.getString(R.string.altitude))
                    append(": ").append(DistanceUnits.convertAltitude(wp.altitude, null).format(ctx))
                }
            }.toString()
        }

        /**
         * Makes the folder row that insertWaypoints uses as a group header: coordinates 0.0,
         * description from R.string.imported, isFolder true. Its id stays unset until
         * insertWaypointRecord stores it.
         */
        fun createWaypoint(ctx: Context, name: String): Waypoint {
            val wp = Waypoint(name, 0.0, 0.0, 0.0, System.currentTimeMillis())
            wp.description = ctx.getString(R.string.imported)
            wp.isFolder = true
            return wp
        }
    }

    /**
     * selection is a raw SQL fragment whose ? placeholders are bound from selectionArgs, in order.
     * The result has one Waypoint per row, in cursor order, and is empty when no row matches or
     * the cursor is null.
     */
    fun queryWaypoints(
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String? = null,
        limit: String? = null
    ): ArrayList<Waypoint> {
        val result = ArrayList<Waypoint>()
        database.query(
            "waypoints",
            columns,
            selection,
            selectionArgs,
            null,
            null,
            orderBy,
            limit
        )?.use { c ->
            if (c.moveToFirst()) {
                // moveToFirst guards the do-while, so an empty cursor adds nothing and each row is
                // read exactly once.
                do {
                    val id = c.getLong(c.getColumnIndex("_id"))
                    val name = c.getString(c.getColumnIndex("name"))
                    val desc = c.getString(c.getColumnIndex("desc"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    val timestamp = c.getLong(c.getColumnIndex("timestamp"))
                    val iconRes = c.getInt(c.getColumnIndex("icon"))
                    val zoom = c.getInt(c.getColumnIndex("zoom"))
                    // Only itemType 1 marks a folder; any other stored value gives a plain
                    // waypoint.
                    val isGroup =
                        c.getInt(c.getColumnIndex("itemType")) == 1
                    val parent = c.getLong(c.getColumnIndex("parentId"))
                    val globalId = c.getLong(c.getColumnIndex("global_id"))
                    // Any positive isPinned counts as pinned; updatePinned stores 1 or 0.
                    val isPinned = c.getInt(c.getColumnIndex("isPinned")) > 0

                    val wp =
                        Waypoint(id, name, lat, lon, timestamp, zoom).apply {
                            this.description = desc
                            iconId = iconRes
                            this.isFolder = isGroup
                            this.isPinned = isPinned
                            parentId = parent
                            this.globalId = globalId
                        }

                    // alt is read only when hasAlt is positive; otherwise the stored alt is
                    // ignored and the waypoint keeps the altitude its constructor gave it.
                    if (c.getInt(c.getColumnIndex("hasAlt")) > 0) {
                        wp.altitude = c.getFloat(c.getColumnIndex("alt"))
                    }

                    result.add(wp)
                } while (c.moveToNext())
            }
        }

        return result
    }

    /**
     * One row of wp_photos: its own id, the owning waypoint's id, and the absolute path of the
     * photo file.
     */
    class PhotoRecord(val id: Long, val waypointId: Long, val filePath: String)

    /**
     * A null selection returns every photo row. moveToNext starts before the first row, so an
     * empty cursor adds nothing.
     */
    fun queryPhotos(
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): List<PhotoRecord> {
        val list = ArrayList<PhotoRecord>()
        database.query(
            "wp_photos",
            arrayOf(BaseColumns._ID, "fk_wp_id", "localFilePath"),
            selection,
            selectionArgs,
            null,
            null,
            null
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                val wpId = c.getLong(c.getColumnIndex("fk_wp_id"))
                val filePath = c.getString(c.getColumnIndex("localFilePath"))
                list.add(PhotoRecord(id, wpId, filePath))
            }
        }
        return list
    }

    fun getPhotos(wpId: Long) =
        queryPhotos("fk_wp_id" + "=?", arrayOf(wpId.toString()))

    /**
     * Returns only the rows whose parentId equals parentId, one level deep.
     */
    private fun findChildren(parentId: Long): ArrayList<Waypoint> {
        return queryWaypoints("parentId=?", arrayOf(parentId.toString()))
    }

    /**
     * Add a series of [Waypoint]s to the database.
     *
     * @param groupName The name of the new group containing all [wps]. If null no group is created.
     * @param wps A series of Waypoint objects to add to the DB.
     * @return The IDs of all the added records.
     */
    private fun insertWaypoints(groupName: String?, wps: ArrayList<Waypoint>): LongArray {
        // The group row is inserted after beginTransaction, so its new id can serve as parentId
        // for the members inside the same transaction.
        return run {
            database.beginTransaction()
            // -1 means no group is created, and each waypoint keeps its own parentId.
            var groupId: Long = if (groupName != null) {
                val grWp = createWaypoint(appContext, groupName)
                insertWaypointRecord(grWp)
            } else -1
            val ids = ArrayList<Long>()
            try {
                wps.forEach {
                    // With a group, any parentId the waypoint already had is overwritten.
                    if (groupId != -1L) it.parentId = groupId
                    // insertWaypointRecord sets it.id, copies any photo and calls dataChanged for
                    // each record.
                    val id = insertWaypointRecord(it)

                    ids.add(id)
                }
                // This is reached only if every insert returned; an exception skips it, and
                // endTransaction then rolls all the rows back.
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // The returned ids cover only the members, never the group row.
            ids.toLongArray()
        }
    }

    /**
     * Decides whether imported waypoints get a folder. A null or empty list returns null and
     * writes nothing.
     */
    private fun insertGroup(forceGroup: String?, wps: ArrayList<Waypoint>?): LongArray? {
        if (wps.isNullOrEmpty()) {
            return null
        }

        // A blank forceGroup counts as none; otherwise it is trimmed. For example, " Trip "
        // becomes "Trip".
        var groupName = if (forceGroup != null && forceGroup.isNotBlank()) forceGroup.trim() else null

        // With one waypoint and forceGroup " Trip ", the waypoint itself is stored as "Trip" at
        // its own parentId, and no folder row is written.
        if (wps.size == 1) {
            if (groupName != null) {
                wps.first().name = groupName
            }
            // a single waypoint gets the name instead of a group
            groupName = null
        } else if (wps.size > 1) {
            // Three waypoints and no forceGroup yield a folder named after the current date and
            // time, holding all three.
            groupName = groupName ?: DateFormatHelper.formatDateTime(System.currentTimeMillis())
        }
        return insertWaypoints(groupName, wps)
    }

    /**
     * Writes name, desc, lat, lon, timestamp (from location.time), icon and parentId. zoom,
     * hasAlt, alt, isPinned and itemType keep their stored values. It neither notifies listeners
     * nor signals the backup service; the callers do the notifying.
     */
    private fun updateWaypoint(wp: Waypoint) {
        ContentValues().apply {
            put("name", wp.name)
            put("desc", wp.description)
            wp.location.apply {
                put("lat", latitude)
                put("lon", longitude)
                put("timestamp", time)
            }
            put("icon", wp.iconId)
            put("parentId", wp.parentId)
            database.update(
                "waypoints",
                this,
                "_id=?",
                arrayOf(wp.id.toString())
            )
        }
    }

    /**
     * Listeners learn the changed ids through onExportStarted with type WAYPOINT.
     */
    private fun notifyUpdated(selectedIds: LongArray) {
        listeners.forEach { listener ->
            listener.onExportStarted(ExportListener.ExportType.WAYPOINT, selectedIds)
        }
    }

    /**
     * Listeners learn the removed ids through onExportCancelled with type WAYPOINT.
     */
    private fun notifyDeleted(ids: LongArray) {
        listeners.forEach { listener ->
            listener.onExportCancelled(ExportListener.ExportType.WAYPOINT, ids)
        }
    }

    /**
     * Returns true only if the listener was registered.
     */
    override fun removeListener(l: ExportListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    override fun addListener(l: ExportListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    /**
     * Ids without a row are skipped, so the file may hold fewer waypoints than requested, or none.
     * null comes back only when items is null.
     */
    override fun exportFile(
        ctx: Context,
        type: ExportFormat,
        toDir: File,
        forceName: String?,
        items: LongArray
    ): File? {
        val wps = getWaypointsByIds(items) ?: return null
        return writeExportFile(ctx, type, toDir, forceName, wps)
    }

    /**
     * The format comes from importFormat or, when that is null, from the Uri. An unsupported
     * format returns null without reading the Uri. A SAXException is rethrown as an IOException
     * that carries only its message. The result holds the ids of the inserted waypoints, or null
     * when nothing was parsed.
     */
    @Throws(IOException::class, JSONException::class)
    override fun importWaypoints(
        ctx: Context, importFormat: ExportFormat?, uri: Uri,
        forceGroup: String?, options: ParseOptions?,
        listener: FileImportListener?
    ): LongArray? {

        val format = importFormat ?: ExportShareHelper.formatFromUri(ctx, uri)
        val importer: Importer? = when (format) {
            ExportFormat.GPX -> GpxImporter(true)
            ExportFormat.KML -> KmlImporter()
            ExportFormat.KMZ -> KmzImporter(true)
            ExportFormat.CSV -> WaypointStreamImporter()
            ExportFormat.MIBEREN_WAYPOINT -> AtlWaypointImporter()
            else -> null
        }

        if (importer != null) {
            try {
                val loadCallback = WaypointCollector()
                importer.parse(ctx, loadCallback, uri, options)

                // Everything the importer collected is written by insertGroup, which applies the
                // folder rules to forceGroup.
                return insertGroup(forceGroup, loadCallback.waypoints)
            } catch (e: SAXException) {
                throw IOException(e.localizedMessage)
            }
        }
        return null
    }

    /**
     * The vararg ids reach ItemJsonSerializer as a LongArray, together with the open database.
     */
    override fun toJSON(vararg itemIDs: Long): JSONObject {
        return ItemJsonSerializer().serialize(appContext, database, 12, itemIDs)
    }

    /**
     * Listeners are notified with the waypoint's id even when no row matched it.
     */
    fun updateWaypointWithSave(wp: Waypoint) {
        updateWaypoint(wp)
        notifyUpdated(longArrayOf(wp.id))
    }

    /**
     * All updates share one transaction. Listeners are notified only if any are registered, and
     * they are called after setTransactionSuccessful but before endTransaction commits.
     */
    fun updateWaypoints(wayPoints: List<Waypoint>) {
        database.beginTransaction()
        try {
            wayPoints.forEach { wp ->
                updateWaypoint(wp)
            }
            database.setTransactionSuccessful()
            if (listeners.isNotEmpty()) {
                notifyUpdated(wayPoints.map { it.id }.toLongArray())
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Writes any columns given in values. It returns true and notifies listeners only when at
     * least one row changed; for an unknown id it returns false without notifying.
     */
    fun updateValues(id: Long, values: ContentValues): Boolean {
        val result = database.update(
            "waypoints",
            values,
            "_id=?",
            arrayOf(id.toString())
        ) > 0

        if (result) notifyUpdated(longArrayOf(id))
        return result
    }

    /**
     * Changes only isPinned. The Boolean is bound as 1 or 0, which getPinnedWaypoints matches
     * against "1". No listener is notified.
     */
    fun updatePinned(wp: Waypoint) {
        ContentValues().apply {
            put("isPinned", wp.isPinned)
            database.update(
                "waypoints",
                this,
                "_id=?",
                arrayOf(wp.id.toString())
            )
        }
    }

    /**
     * Get all the group [Waypoint] records as [OverlayItem] instances.
     */
    override fun getGroups(): List<OverlayItem> {
        // The local columns array hides the companion's, and only _id and name are read from it.
        // Folders come back sorted by name in ascending order, each as an OverlayItem whose flag
        // is true.
        val result = ArrayList<OverlayItem>()
        val columns = arrayOf(
            "_id",
            "name",
            "desc",
            "timestamp",
            "icon",
            "itemType",
            "global_id"
        )

        database.query(
            "waypoints",
            columns,
            "itemType=?",
            arrayOf("1"),
            null, null,
            "name" + " ASC"
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndex("_id"))
                val name = c.getString(c.getColumnIndex("name"))
                result.add(OverlayItem(id, name, true))
            }
        }

        return result
    }

    /**
     * Stores a new waypoint made of the given parts in the folder [folderId] (-1: top level).
     *
     * @return the waypoint, its id set to the new record's.
     */
    fun addWaypoint(name: String, desc: String, lat: Double, lon: Double, alt: Float?, folderId: Long): Waypoint {
        val wp = Waypoint(name, lat, lon, System.currentTimeMillis())
        wp.description = desc
        // The altitude is set only when alt is non-null, so insertWaypointRecord stores hasAlt 1
        // only in that case.
        alt?.also { wp.setAltitude(it) }
        wp.parentId = folderId
        insertWaypointRecord(wp)
        return wp
    }

    /**
     * Add a [Waypoint] to the database.
     *
     * @param wp The waypoint.
     * @return The ID of the added record.
     */
    fun insertWaypointRecord(wp: Waypoint, importFromPhotos: Boolean = false): Long {
        // run returns the result of insert: the new row id, or -1 if the insert failed. That value
        // is assigned to wp.id as is.
        val id = ContentValues().run {
            put("name", wp.name)
            put("desc", wp.description)

            wp.location.let {
                put("lat", it.latitude)
                put("lon", it.longitude)
            }
            if (wp.hasAltitude()) {
                put("hasAlt", 1)
                put("alt", wp.altitude)
            } else {
                put("hasAlt", 0)
            }
            // The stored timestamp is the time of insertion, not wp.location's time, so an
            // imported waypoint's own time is not kept.
            put("timestamp", System.currentTimeMillis())
            put("zoom", wp.zoomLevel)
            put("icon", wp.iconId)
            // source is 1 only when the call comes with importFromPhotos set.
            put("source", if (importFromPhotos) 1 else 0)
            put("itemType", if (wp.isFolder) 1 else 0)
            put("parentId", wp.parentId)
            database.insert("waypoints", "name", this)
        }
        wp.id = id

        // Only plain waypoints with an "img_path" extra get a photo. The extra names a file in
        // cacheDir, which is copied into the photo directory under the new id as a prefix; for
        // example, id 42 and "IMG_1.jpg" give "42_IMG_1.jpg". A missing source file is skipped
        // silently.
        if (!wp.isFolder) {
            if (wp.hasExtra("img_path")) {
                val ctx = appContext.applicationContext
                val photoDir = ctx.cacheDir
                val photoFilename = wp.getExtra("img_path") as String
                val rawFile = File(photoDir, photoFilename)
                if (rawFile.exists()) {
                    val extFileName = "${wp.id}_${rawFile.name}"
                    val extDir = PhotoHelper.getPhotoDir(ctx)
                    val destFile = File(extDir, extFileName)
                    FileUtils.copyFile(rawFile, destFile)

                    // insertPhoto replaces any earlier photo row of this waypoint instead of
                    // adding a second one.
                    insertPhoto(wp.id, destFile)
                }
            }
        }
        // dataChanged is called for folders as well as for plain waypoints.
        backupManager.dataChanged()
        return id
    }

    /**
     * For each photo row, deletes the thumbnail named with the "thumb_wp_" prefix and the photo
     * file itself, then removes all wp_photos rows of wpId. The results of the file deletions are
     * ignored.
     */
    fun deletePhotos(wpId: Long) {
        val photos = getPhotos(wpId)
        if (photos.isNotEmpty()) {
            for (photo in photos) {
                val filePath = photo.filePath
                val photoFile = File(filePath)
                val thumbFile = PhotoHelper.getThumbFile(appContext, filePrefix = "thumb_wp_", photoFile.name)
                if (thumbFile.exists()) {
                    thumbFile.delete()
                }
                photoFile.delete()
            }
        }
        database.delete(
            "wp_photos",
            "fk_wp_id" + "=?",
            arrayOf(wpId.toString())
        )
    }

    fun deleteWaypoint(id: Long) {
        deleteWaypointIds(longArrayOf(id))
    }

    /**
     * Ids without a row are dropped by getWaypointsByIds, so unknown ids are ignored.
     */
    fun deleteWaypointIds(wpIds: LongArray) {
        deleteWaypointList(getWaypointsByIds(wpIds))
    }

    /**
     * Splits the list into folders and plain items. EqualitySet compares by id, so a waypoint
     * selected directly and also reached as a child of a selected folder is deleted only once.
     */
    private fun deleteWaypointList(list: List<Waypoint>?) {
        if (list.isNullOrEmpty()) {
            return
        }

        val groups = ArrayList<Waypoint>()
        val filteredList = EqualitySet(object :
            EqualitySet.Callback<Waypoint> {
            override fun areEqual(o1: Waypoint, o2: Waypoint): Boolean {
                return o1.id == o2.id
            }
        })
        list.forEach { wp ->
            if (wp.isFolder) {
                groups.add(wp)
            } else {
                filteredList.add(wp)
            }
        }


        // findChildren reaches only direct children of each selected folder. A folder found among
        // those children is deleted as a row, but its own children are not looked up.
        if (groups.size > 0) {
            groups.forEach { group ->
                val children = findChildren(group.id)
                if (children.isNotEmpty()) {
                    filteredList.addAll(children)
                }
            }
        }

        val ids = ArrayList<Long>()

        // Only database rows are covered by the transaction; deletePhotos removes the photo files
        // on disk as each row is deleted.
        database.beginTransaction()
        try {
            filteredList.forEach { wp ->
                database.delete(
                    "waypoints",
                    "_id" + "=?",
                    arrayOf(wp.id.toString())
                )
                deletePhotos(wp.id)
                ids.add(wp.id)
            }
            // Folder rows are deleted after their members, and deletePhotos is not called for
            // folders.
            groups.forEach { wp ->
                database.delete(
                    "waypoints",
                    "_id" + "=?",
                    arrayOf(wp.id.toString())
                )
                ids.add(wp.id)
            }
            database.setTransactionSuccessful()

            // The ids list members first, then folders. Listeners are called before endTransaction
            // commits.
            notifyDeleted(ids.toLongArray())
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Sets the first photo of each waypoint as its "wp_photo_file" extra, which changes the
     * caller's objects. Returns true if at least one waypoint got a file.
     */
    private fun attachPhotoFiles(list: List<Waypoint>): Boolean {
        var addExtFiles = false
        list.forEach {
            val photos = getPhotos(it.id)
            if (photos.isNotEmpty()) {
                val file = File(photos.first().filePath)
                it.setExtra("wp_photo_file", file)
                addExtFiles = true
            }
        }
        return addExtFiles
    }

    /**
     * With no existing row a new one is inserted. Otherwise the old files are deleted and every
     * row of wpId is pointed at localFile. Any exception is logged and swallowed.
     */
    fun insertPhoto(wpId: Long, localFile: File) {
        try {
            val values = ContentValues().apply {
                put("fk_wp_id", wpId)
                put("localFilePath", localFile.absolutePath)
            }

            val photos = getPhotos(wpId)
            if (photos.isEmpty()) {
                database.insert("wp_photos", BaseColumns._ID, values)
            } else {
                for (photo in photos) {
                    val file = File(photo.filePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                database.update(
                    "wp_photos",
                    values,
                    "fk_wp_id=?",
                    arrayOf(wpId.toString())
                )
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * The result keeps the order of ids, skips ids without a row and repeats duplicates. A null
     * ids returns null, while an empty array returns an empty list.
     */
    fun getWaypointsByIds(ids: LongArray?): ArrayList<Waypoint>? {
        if (ids == null) {
            return null
        }
        val size = ids.size
        val wps = ArrayList<Waypoint>()

        // The transaction groups the single-row reads from getWaypoint; nothing is written here.
        database.beginTransaction()
        try {
            for (i in 0 until size) {
                val id = ids[i]
                val wp = getWaypoint(id)
                wp?.also {
                    wps.add(it)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return wps
    }

    /**
     * In SQLite "==" is equality, so this matches rows whose isPinned is 1.
     */
    fun getPinnedWaypoints(): List<Waypoint> {
        return queryWaypoints("isPinned" + " ==?", arrayOf("1"))
    }

    /**
     * Return the [Waypoint] for the given [id].
     */
    override fun getWaypoint(id: Long): Waypoint? {
        // The first matching row, or null when the id has no row.
        return queryWaypoints(
            "_id" + "=?",
            arrayOf(id.toString())
        ).firstOrNull()
    }

    /**
     * Return the total count of records from the waypoints table.
     */
    fun countWaypoints(): Long {
        // On any failure the exception is logged and -1 is returned, which callers can tell apart
        // from a real count of 0.
        return try {
            database.compileStatement("SELECT COUNT(_id) FROM waypoints")
                .simpleQueryForLong()
        } catch (ex: Exception) {
            Logger.logException(ex)
            -1L
        }
    }

    /**
     * The file name is forceName with its extension ensured, or else a label built from the
     * prefix, the waypoints string and the list. forceName also goes to the exporter. An
     * unsupported type throws IllegalArgumentException before anything is written.
     */
    fun writeExportFile(
        ctx: Context,
        type: ExportFormat,
        toDir: File,
        forceName: String?,
        wps: List<Waypoint>
    ): File {
        val filename = if (forceName != null)
            ExportShareHelper.ensureExtension(forceName, type)
        else
            ExportShareHelper.labelWithExtension(
                type,
                ctx.getString(R.string.fileNamePrefix),
                ctx.getString(R.string.waypoints), wps.toList()
            )

        val file = File(toDir, filename)

        val exporter: Exporter<Waypoint> = when (type) {
            ExportFormat.GPX -> GpxExporter(ctx.getString(R.string.appName))
            ExportFormat.KML -> KmlExporter(ctx)
            // KMZ receives the flag so it knows whether photo files need packing. The miberen
            // format below ignores the flag but still relies on the attached extras.
            ExportFormat.KMZ -> KmzExporter(ctx, attachPhotoFiles(wps))
            ExportFormat.CSV -> CsvExporter()
            ExportFormat.MIBEREN_WAYPOINT -> {
                attachPhotoFiles(wps)
                AtlWaypointExporter()
            }
            // The sync exporter gets this repository, which serves as the provider for its data.
            ExportFormat.MIBEREN_SYNC_JSON -> SyncJsonExporter(this)
            else -> throw IllegalArgumentException("unsupported format")
        }
        exporter.export(ctx, file, wps, forceName)

        return file
    }

    /**
     * Names are compared after trimming and lowercasing. Stored names "001" and "002 " therefore
     * make "003" the result, since DecimalFormat "#000" turns 3 into "003". fallbackName is
     * returned only when all of 001 to 998 are taken.
     */
    fun createFallbackName(fallbackName: String): String {
        val names = ArrayList<String>()

        database.query(
            "waypoints",
            arrayOf("_id", "name"),
            null, null, null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(c.getColumnIndex("name")).trim().lowercase()
                names.add(name)
            }
        }

        // first three-digit number from 001 to 998 that is not used as a name yet
        val df = DecimalFormat("#000")

        for (i in 1 until 999) {
            val no = df.format(i)
            if (!names.contains(no))
                return no
        }

        return fallbackName
    }

    /**
     * onCreate builds the full current schema directly. onUpgrade runs every block whose version
     * boundary lies between oldVersion and newVersion, in ascending order, each in its own
     * transaction; an upgrade from 3 to 12 runs all six blocks.
     */
    class DatabaseHelper(context: Context) : SQLiteOpenHelper(
        context, DB_NAME, null,
        DB_VERSION
    ) {

        override fun onCreate(db: SQLiteDatabase) {
            // parentId and global_id default to -1 and itemType to 0, which queryWaypoints reads
            // as a plain top-level waypoint.
            db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT NOT NULL,desc TEXT,icon INTEGER,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,zoom INTEGER,hasAlt INTEGER DEFAULT 0,alt DOUBLE,acc FLOAT,timestamp INTEGER,tags INTEGER DEFAULT 0,isPinned INTEGER DEFAULT 0,source INTEGER DEFAULT 0,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);")
            db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,fk_wp_id INTEGER NOT NULL,localFilePath TEXT,FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) );")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // adds 'itemType' and 'parentId' to the waypoints table
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Adds only hasAlt here; alt is not added in any upgrade block.
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN hasAlt INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    // The upgrade to version 10 drops and recreates wp_photos, discarding the
                    // stored photo rows; the files on disk are not touched here.
                    db.execSQL("DROP TABLE IF EXISTS wp_photos")
                    db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,fk_wp_id INTEGER NOT NULL,localFilePath TEXT,FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) );")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN tags INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN isPinned INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            private const val DB_NAME = "waypoints.db"
            /**
             * The last upgrade block targets 12. Raising this value needs a new onUpgrade block
             * and a matching change to onCreate.
             */
            private const val DB_VERSION = 12
        }
    }

    /**
     * Function object that DatabaseTaskBase calls to build the repository through the private
     * constructor.
     */
    private object RepositoryFactory : (Context) -> WaypointRepository {
        override fun invoke(ctx: Context) = WaypointRepository(ctx)
    }
}
