/*
 * Stores tracks and folders in the tracks table of tracks.db and their points in trackpoints,
 * linked by track_id and grouped by seg. The recording lives under the fixed id LIVE_TRACK_ID:
 * addTrackPoint appends points, onTrackPaused and loadTrack set segmentClosed so the next point
 * opens a new seg, and saveRecording moves the points to a new row and drops the live row.
 * getTrack rebuilds segments by grouping points in _id order, and the import, export, JSON and
 * listing methods build on it. Saved, created, updated and deleted items are reported to the
 * listeners added through addListener.
 */
package waypoints

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import app.model.Track
import app.model.TrackPoint
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DatabaseTaskBase
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.FileImportListener
import android.net.Uri
import app.geo.FileUtils
import app.io.KmlTrackExporter
import app.io.ParseOptions
import app.io.WaypointCollection
import formats.GpxImporter
import org.json.JSONArray
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.zip.ZipOutputStream
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.R
import model.GeoPoint
import model.Track2
import model.TrackItem
import model.Waypoint
import com.miberen.mapapp.xml.GpxWriter
import com.miberen.mapapp.xml.KmlWriter

/**
 * The track database: the tracks and their points. The track being recorded is kept under the
 * id [LIVE_TRACK_ID] until it is saved under a name.
 */
class TrackDatabase private constructor(ctx: Context) : DatabaseProvider, FileExporter {

    /**
     * The one writable connection every method here uses, directly or inside the transactions some
     * methods open.
     */
    private val database = DatabaseHelper(ctx.applicationContext).writableDatabase

    /**
     * Guarded by synchronizing on the list itself; notifications iterate over a copy.
     */
    private val listeners = ArrayList<ExportListener>()

    /**
     * Set when the recording pauses; the next recorded point then starts a new segment.
     */
    private var segmentClosed = false

    override fun getDatabase(): SQLiteDatabase = database

    /**
     * Writes one file per track into [toDir] (GPX, KML or KMZ) and returns the first one, or null
     * when none of the ids is a track.
     */
    override fun exportFile(ctx: Context, format: ExportShareHelper.ExportFormat, toDir: File, name: String?, ids: LongArray): File? {
        // Only the file of the first exported track is returned; the other files stay in toDir.
        var first: File? = null
        for (id in ids) {
            // Ids with no track row are skipped, so first stays null if none of them exist.
            val track = getTrack(id) ?: continue
            // A track without a name is written under track_ plus its id, e.g. id 12 gives
            // track_12.kml.
            val base = FileUtils.sanitizeFileName(track.name ?: "track_$id")
            // Any format other than KML and KMZ is written as GPX.
            val file = when (format) {
                ExportShareHelper.ExportFormat.KML ->
                    KmlTrackExporter(KmlTrackExporter.MODE_TRACK).export(ctx, File(toDir, "$base.kml"), listOf(track), null)
                ExportShareHelper.ExportFormat.KMZ -> {
                    // The KML goes to doc.kml first, is zipped into the .kmz and then deleted, so
                    // doc.kml is reused for each track.
                    val kml = KmlTrackExporter(KmlTrackExporter.MODE_TRACK).export(ctx, File(toDir, "doc.kml"), listOf(track), null)
                    val kmz = File(toDir, "$base.kmz")
                    ZipOutputStream(FileOutputStream(kmz)).use { FileUtils.addToZip(it, kml) }
                    kml.delete()
                    kmz
                }
                else -> File(toDir, "$base.gpx").also { GpxWriter("UTF-8").writeTracks(listOf(track), it) }
            }
            if (first == null) first = file
        }
        return first
    }

    /**
     * Reads the tracks of a GPX file as new tracks with their segments, elevations and times, each
     * named as in the file or else [forceGroup]; null when the file holds none. A route (rte) is
     * no track, and a KML line goes to the routes (RouteDatabase).
     */
    override fun importWaypoints(ctx: Context, format: ExportShareHelper.ExportFormat?, uri: Uri, forceGroup: String?,
                                 options: ParseOptions?, listener: FileImportListener?): LongArray? {
        val tracks = ArrayList<Track2>()
        // Collects the parser's callbacks: points fill the current segment, endSegment closes it
        // and finishTrack closes the track.
        val collector = object : WaypointCollection {
            var track = Track2(null, null, null)
            var segment = Track.Segment()
            // Waypoints of the file are ignored here.
            override fun addWaypoint(wp: Waypoint) {}
            override fun addTrackPoint(latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
                                       hasSpeed: Boolean, speed: Double, hasBearing: Boolean, bearing: Double) {
                // A point without a time gets 0; the bearing the parser passes is not kept.
                segment.points.add(TrackPoint(latitude, longitude, altitude.toFloat(), hasAltitude, time?.time ?: 0L, speed.toFloat(), hasSpeed))
            }
            override fun endSegment() {
                // Empty segments are dropped, so a track of only empty segments ends up with none.
                if (segment.points.isNotEmpty()) track.segments.add(segment)
                segment = Track.Segment()
            }
            override fun finishTrack(name: String?, desc: String?, pointsValid: Boolean, trackValid: Boolean,
                                     special1: Boolean, special2: Boolean) {
                endSegment()
                // A track with special1 set or with no segments is discarded; a missing name falls
                // back to forceGroup.
                if (!special1 && track.segments.isNotEmpty()) tracks.add(track.apply { this.name = name ?: forceGroup; this.desc = desc })
                track = Track2(null, null, null)
            }
        }
        try {
            GpxImporter(true).parse(ctx, collector, uri, options)
        } catch (e: SAXException) {
            // Parse errors are rethrown as IOException with the parser's message.
            throw IOException(e.localizedMessage)
        }
        // Every collected track has at least one segment, so insertTrack stores it under a new id
        // instead of saving the recording; each insert runs in its own transaction and notifies
        // the listeners.
        val ids = tracks.map { insertTrack(it) }
        // A file with no usable track gives null rather than an empty array.
        return if (ids.isEmpty()) null else ids.toLongArray()
    }

    /** The sync JSON of the tracks: their rows and points. */
    override fun toJSON(vararg itemIDs: Long): JSONObject {
        val items = JSONArray()
        for (id in itemIDs) {
            val track = getTrack(id) ?: continue
            val points = JSONArray()
            // Points of all segments go into one flat array, each tagged with its zero-based
            // segment index under seg.
            track.segments.forEachIndexed { seg, segment ->
                segment.points.forEach { points.put(JSONObject().put("seg", seg).put("lat", it.latitude).put("lon", it.longitude)) }
            }
            items.put(JSONObject().put("_id", id).put("name", track.name).put("desc", track.desc)
                .put("activity", track.activity).put("points", points))
        }
        // inst_local_id is the first requested id even if it has no track, or -1 when no ids are
        // given.
        return JSONObject().put("type", "track").put("db_version", 1)
            .put("inst_local_id", itemIDs.firstOrNull() ?: -1L).put("items", items)
    }

    fun addListener(l: ExportListener) {
        synchronized(listeners) { listeners.add(l) }
    }

    fun removeListener(l: ExportListener): Boolean {
        return synchronized(listeners) { listeners.remove(l) }
    }

    private fun notifyChanged(ids: LongArray) {
        // The list is copied under the lock and the listeners are called outside it, so a listener
        // can add or remove listeners while being told. Changes are reported through
        // onExportStarted.
        synchronized(listeners) { listeners.toList() }.forEach { it.onExportStarted(ExportListener.ExportType.TRACK, ids) }
    }

    private fun notifyDeleted(ids: LongArray) {
        // Deletions are reported through onExportCancelled.
        synchronized(listeners) { listeners.toList() }.forEach { it.onExportCancelled(ExportListener.ExportType.TRACK, ids) }
    }

    /**
     * The number of saved tracks, the one being recorded and folders not counted.
     */
    val trackCount: Long
        get() = DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM tracks WHERE itemType=0 AND _id!=?",
            arrayOf(LIVE_TRACK_ID.toString()))

    /**
     * Store a track point of the recording.
     */
    fun addTrackPoint(loc: Location, speed: Float, bearing: Float) {
        // One transaction, so the live row, if it must be created, and the point are written
        // together or not at all.
        database.beginTransaction()
        try {
            // The live row is created with the time of the first fix, so a recording's row time is
            // that of its first point.
            if (!exists(LIVE_TRACK_ID)) {
                database.insert("tracks", null, ContentValues().apply {
                    put("_id", LIVE_TRACK_ID)
                    put("time", loc.time)
                })
            }
            var seg = maxSegment(LIVE_TRACK_ID)
            // With no points yet, maxSegment gives -1, so the first point gets segment 0. After a
            // pause or loadTrack the segment advances, e.g. last segment 2 becomes 3; otherwise
            // the point joins the last segment.
            if (seg < 0 || segmentClosed) seg++
            segmentClosed = false
            database.insert("trackpoints", null, ContentValues().apply {
                put("track_id", LIVE_TRACK_ID)
                put("seg", seg)
                put("lat", loc.latitude)
                put("lon", loc.longitude)
                // The altitude is stored even when the fix has none; hasAlt records whether it is
                // real.
                put("alt", loc.altitude)
                put("hasAlt", if (loc.hasAltitude()) 1 else 0)
                put("time", loc.time)
                put("speed", speed)
                put("bearing", bearing)
            })
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun onTrackPaused() {
        // Only sets the flag; the new segment number is taken when the next point arrives.
        segmentClosed = true
    }

    fun hasUnsavedTrack(): Boolean {
        // Counts points, not the live row, so a live row without points gives false.
        return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM trackpoints WHERE track_id=?",
            arrayOf(LIVE_TRACK_ID.toString())) > 0
    }

    fun getUnsavedTrack(): Track2? = getTrack(LIVE_TRACK_ID)

    /**
     * Track points as map positions, in recording order unless [orderBy] says otherwise.
     */
    fun queryPoints(selection: String?, selectionArgs: Array<String>?, orderBy: String?): List<GeoPoint>? {
        // A null orderBy sorts by _id, that is by insertion order.
        return database.query("trackpoints", arrayOf("lat", "lon", "alt"), selection, selectionArgs, null, null,
            orderBy ?: "_id")?.use { c ->
            val points = ArrayList<GeoPoint>(c.count)
            while (c.moveToNext()) {
                points.add(GeoPoint(c.getDouble(0), c.getDouble(1), c.getFloat(2)))
            }
            points
        }
    }

    fun queryAllPoints(trackId: Long): List<GeoPoint>? = queryPoints("track_id=?", arrayOf(trackId.toString()), null)

    /**
     * Continue the recording with the points of the saved track [id]; new points start a new
     * segment.
     */
    fun loadTrack(id: Long) {
        database.beginTransaction()
        try {
            // With no recording yet, the live row is created and dated now.
            if (!exists(LIVE_TRACK_ID)) {
                database.insert("tracks", null, ContentValues().apply {
                    put("_id", LIVE_TRACK_ID)
                    put("time", System.currentTimeMillis())
                })
            }
            // The unsaved recording itself (restore) keeps its points as they are.
            if (id != LIVE_TRACK_ID) database.execSQL("INSERT INTO trackpoints (track_id, seg, lat, lon, alt, hasAlt, time, speed, bearing) " +
                "SELECT ?, seg, lat, lon, alt, hasAlt, time, speed, bearing FROM trackpoints WHERE track_id=? ORDER BY _id",
                arrayOf<Any>(LIVE_TRACK_ID, id))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // The copied points keep their segment numbers, so the next recorded point starts after
        // the highest of them rather than extending the last copied segment.
        segmentClosed = true
    }

    /**
     * Save the recorded track under [name]; the recording starts empty again.
     *
     * @return the id of the saved track or -1 if nothing was recorded.
     */
    fun saveTrack(name: String?): Long = saveRecording(Track2(name, null, null))

    /**
     * Save the recorded track with the name, activity, description (and id, unless -1) of [info].
     */
    private fun saveRecording(info: Track2): Long {
        // Without a live row nothing is written and -1 is returned.
        val live = getTrack(LIVE_TRACK_ID) ?: return -1L
        live.activity = info.activity
        live.desc = info.desc
        var id = -1L
        database.beginTransaction()
        try {
            // Description and activity are copied onto live first so infoValues writes them, while
            // length and point count come from the recorded segments.
            id = database.insert("tracks", null, infoValues(live, info.name).apply {
                // An id other than -1 in info becomes the row id; -1 lets SQLite assign one.
                if (info.id != -1L) put("_id", info.id)
                // The row time is the first recorded point's time, or now when there are no
                // points.
                put("time", live.segments.firstOrNull()?.points?.firstOrNull()?.time ?: System.currentTimeMillis())
            })
            // Points are moved to the new row rather than copied, and then the live row is
            // removed, so the next addTrackPoint starts a fresh recording.
            database.update("trackpoints", ContentValues().apply { put("track_id", id) },
                "track_id=?", arrayOf(LIVE_TRACK_ID.toString()))
            database.delete("tracks", "_id=?", arrayOf(LIVE_TRACK_ID.toString()))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        segmentClosed = false
        // A failed insert returns -1 and sends no notification.
        if (id != -1L) notifyChanged(longArrayOf(id))
        return id
    }

    /**
     * Create an empty track from [info].
     */
    fun createTrack(info: Track2): Long {
        // Only the tracks row is written; infoValues still sums length and count over any segments
        // info holds, but their points are not stored.
        val id = database.insert("tracks", null, infoValues(info, info.name).apply {
            put("time", System.currentTimeMillis())
        })
        if (id != -1L) notifyChanged(longArrayOf(id))
        return id
    }

    /**
     * Store a whole track with its points under a new id.
     */
    fun insertTrack(track: Track2): Long {
        // A track without points names the recording (TrackingHelper.saveTrack): that is saved.
        if (track.segments.isEmpty()) return saveRecording(track)
        var id = -1L
        database.beginTransaction()
        try {
            // Inside one transaction the row and all its points commit together; an exception
            // before setTransactionSuccessful leaves neither.
            id = database.insert("tracks", null, infoValues(track, track.name).apply {
                put("time", track.segments.firstOrNull()?.points?.firstOrNull()?.time ?: System.currentTimeMillis())
            })
            // Segments are renumbered by their index from 0, whatever numbering the source had.
            track.segments.forEachIndexed { seg, segment ->
                segment.points.forEach { p -> database.insert("trackpoints", null, pointValues(id, seg, p)) }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        if (id != -1L) notifyChanged(longArrayOf(id))
        return id
    }

    /**
     * The track with its segments of points, or null for an unknown id.
     */
    fun getTrack(id: Long): Track2? {
        // An unknown id returns null before any points are read.
        val track = database.query("tracks", null, "_id=?", arrayOf(id.toString()), null, null, null)?.use { c ->
            if (c.moveToFirst()) readTrack(c) else null
        } ?: return null
        database.query("trackpoints", null, "track_id=?", arrayOf(id.toString()), null, null, "_id")?.use { c ->
            var seg = -1
            var segment: Track.Segment? = null
            while (c.moveToNext()) {
                val s = c.getInt(c.getColumnIndexOrThrow("seg"))
                // Points come in _id order, and a new segment starts whenever seg differs from the
                // previous point, e.g. seg values 0,0,1,0 give three segments.
                if (segment == null || s != seg) {
                    segment = Track.Segment().also { track.segments.add(it) }
                    seg = s
                }
                segment.points.add(readPoint(c))
            }
        }
        return track
    }

    /**
     * Store name, description and activity of [track].
     */
    fun updateTrack(track: Track2): Boolean {
        // Only name, desc and activity change, and a null value stores NULL; updateItem reports
        // the id to listeners when a row changed.
        val cv = ContentValues().apply {
            put("name", track.name)
            put("desc", track.desc)
            put("activity", track.activity)
        }
        return updateItem(track.id, cv)
    }

    fun getActivityNames(): List<String> {
        val names = ArrayList<String>()
        // Distinct activity names sorted by name, leaving out NULL and empty ones.
        database.query(true, "tracks", arrayOf("activity"), "activity IS NOT NULL AND activity!=?", arrayOf(""),
            null, null, "activity", null)?.use { c ->
            while (c.moveToNext()) names.add(c.getString(0))
        }
        return names
    }

    fun delete(id: Long) {
        deleteItems(listOf(id))
    }

    fun deleteItems(ids: List<Long>) {
        // Points are deleted before their row, and all ids are handled in one transaction.
        database.beginTransaction()
        try {
            ids.forEach { id ->
                val args = arrayOf(id.toString())
                database.delete("trackpoints", "track_id=?", args)
                database.delete("tracks", "_id=?", args)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Listeners are told of every requested id, whether or not it existed.
        if (ids.isNotEmpty()) notifyDeleted(ids.toLongArray())
    }

    /**
     * Tracks and folders; [filter] narrows them to names containing it.
     */
    fun query(selection: String?, selectionArgs: Array<String>?, filter: String?): ArrayList<TrackItem> {
        var sel = selection
        var args = selectionArgs
        if (!filter.isNullOrEmpty()) {
            // The filter is wrapped in % for LIKE, so it matches anywhere in the name.
            sel = if (sel != null) "($sel) AND name LIKE ?" else "name LIKE ?"
            args = (args ?: emptyArray()) + "%$filter%"
        }
        // The live recording is always excluded. Example: selection parentId=? with args [5] and
        // filter run gives ((parentId=?) AND name LIKE ?) AND _id!=? with args [5, %run%, 64558].
        sel = if (sel != null) "($sel) AND _id!=?" else "_id!=?"
        args = (args ?: emptyArray()) + LIVE_TRACK_ID.toString()
        val items = ArrayList<TrackItem>()
        // Folders, which createFolder writes with itemType 1, sort before tracks, then everything
        // by name.
        database.query("tracks", null, sel, args, null, null, "itemType DESC, name")?.use { c ->
            while (c.moveToNext()) {
                items.add(TrackItem(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("name")),
                    c.getDouble(c.getColumnIndexOrThrow("length"))).apply {
                    parentId = c.getLong(c.getColumnIndexOrThrow("parentId"))
                    // Any itemType above 0 counts as a folder.
                    isFolder = c.getInt(c.getColumnIndexOrThrow("itemType")) > 0
                })
            }
        }
        return items
    }

    fun getItems(ids: List<Long>): List<TrackItem>? {
        // An empty list gives null rather than an empty result.
        if (ids.isEmpty()) return null
        // One placeholder per id, e.g. three ids give _id IN (?,?,?); query still leaves out the
        // live recording.
        return query("_id IN (${ids.joinToString(",") { "?" }})", ids.map { it.toString() }.toTypedArray(), null)
    }

    /**
     * Store the parent folder of each item.
     */
    fun saveItems(items: List<TrackItem>) {
        database.beginTransaction()
        try {
            // Only parentId is written; afterwards listeners are told of every item, changed or
            // not.
            items.forEach { item ->
                database.update("tracks", ContentValues().apply { put("parentId", item.parentId) }, "_id=?",
                    arrayOf(item.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        notifyChanged(items.map { it.id }.toLongArray())
    }

    fun updateItem(id: Long, values: ContentValues): Boolean {
        // Listeners hear of the id only when at least one row changed.
        val done = database.update("tracks", values, "_id=?", arrayOf(id.toString())) > 0
        if (done) notifyChanged(longArrayOf(id))
        return done
    }

    fun createFolder(ctx: Context, name: String) {
        // A folder is a tracks row with itemType 1 and a localized description; no listener is
        // told of it.
        database.insert("tracks", null, ContentValues().apply {
            put("name", name)
            put("desc", ctx.getString(R.string.folder))
            put("time", System.currentTimeMillis())
            put("itemType", 1)
        })
    }

    /**
     * The first point of the track, or null if it has none.
     */
    fun getItemLocation(id: Long): GeoPoint? {
        // Sorted by _id and limited to one row, this is the earliest stored point.
        database.query("trackpoints", arrayOf("lat", "lon"), "track_id=?", arrayOf(id.toString()), null, null, "_id", "1")?.use { c ->
            if (c.moveToFirst()) return GeoPoint(c.getDouble(0), c.getDouble(1))
        }
        return null
    }

    /** Whether the point table keeps the extended values (speed, bearing) of each point. */
    fun isExtModeSupported(): Boolean =
        database.rawQuery("PRAGMA table_info(trackpoints)", null).use { c ->
            val nameIdx = c.getColumnIndexOrThrow("name")
            var found = false
            while (!found && c.moveToNext()) found = c.getString(nameIdx) == "speed"
            found
        }

    private fun exists(id: Long): Boolean {
        return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM tracks WHERE _id=?", arrayOf(id.toString())) > 0
    }

    private fun maxSegment(trackId: Long): Int {
        // MAX over no rows gives one NULL row, which maps to -1.
        database.rawQuery("SELECT MAX(seg) FROM trackpoints WHERE track_id=?", arrayOf(trackId.toString())).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else -1
        }
    }

    private fun infoValues(track: Track2, name: String?): ContentValues {
        var length = 0.0
        var count = 0
        val res = FloatArray(1)
        // Length is the sum, in metres, of the distances between neighbouring points inside each
        // segment; gaps between segments add nothing. Example: segments of 3 and 2 points give
        // count 5 and three distances.
        track.segments.forEach { s ->
            count += s.points.size
            for (i in 1 until s.points.size) {
                val a = s.points[i - 1]
                val b = s.points[i]
                Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, res)
                length += res[0]
            }
        }
        return ContentValues().apply {
            put("name", name)
            put("desc", track.desc)
            put("activity", track.activity)
            put("length", length)
            put("points", count)
        }
    }

    /**
     * The bearing is not written, so it stays NULL for points stored this way.
     */
    private fun pointValues(trackId: Long, seg: Int, p: TrackPoint) = ContentValues().apply {
        put("track_id", trackId)
        put("seg", seg)
        put("lat", p.latitude)
        put("lon", p.longitude)
        put("alt", p.altitude)
        put("hasAlt", if (p.hasAltitude()) 1 else 0)
        put("time", p.time)
        put("speed", p.speed)
    }

    private fun readTrack(c: Cursor): Track2 {
        return Track2(c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("activity")),
            c.getString(c.getColumnIndexOrThrow("desc"))).apply {
            // The id comes from _id so that updateTrack can later address the row.
            id = c.getLong(c.getColumnIndexOrThrow("_id"))
        }
    }

    private fun readPoint(c: Cursor): TrackPoint {
        // hasSpeed is true only when the speed column is not NULL.
        val speedIdx = c.getColumnIndexOrThrow("speed")
        return TrackPoint(c.getDouble(c.getColumnIndexOrThrow("lat")), c.getDouble(c.getColumnIndexOrThrow("lon")),
            c.getFloat(c.getColumnIndexOrThrow("alt")), c.getInt(c.getColumnIndexOrThrow("hasAlt")) == 1,
            c.getLong(c.getColumnIndexOrThrow("time")), c.getFloat(speedIdx), !c.isNull(speedIdx))
    }

    private class DatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, "tracks.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // itemType separates tracks (0) from folders (1); points are linked to their track
            // only through track_id, so deleteItems removes them itself.
            db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, desc TEXT, " +
                "activity TEXT, time INTEGER, length REAL DEFAULT 0, points INTEGER DEFAULT 0, " +
                "itemType INTEGER DEFAULT 0, parentId INTEGER DEFAULT -1, global_id TEXT);")
            db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "track_id INTEGER NOT NULL, seg INTEGER DEFAULT 0, lat REAL NOT NULL, lon REAL NOT NULL, alt REAL DEFAULT 0, " +
                "hasAlt INTEGER DEFAULT 0, time INTEGER, speed REAL, bearing REAL);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object factory : DatabaseTaskBase<TrackDatabase>(::TrackDatabase) {
        /**
         * The id the callers use for the track being recorded.
         */
        const val LIVE_TRACK_ID = 64558L

        /**
         * Open the map screen with the tracks [ids]; [centerMap] moves the map onto them.
         */
        fun showOnMap(act: Activity, ids: LongArray, centerMap: Boolean) {
            // FLAG_ACTIVITY_SINGLE_TOP lets a map activity already on top take the intent instead
            // of a new one being started.
            act.startActivity(Intent(act, ServiceLocator.getInstance(act).mapActivityClass).apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("com.miberen.view.what", "com.miberen.view.tracks")
                putExtra("trackIds", ids)
                putExtra("centerMapOnTrack", centerMap)
            })
        }
    }

    /**
     * The track being recorded with its segments, null when there is none; it is paused when the
     * next recorded point starts a new segment.
     */
    fun currentTrack(): Track2? = getUnsavedTrack()?.also { it.isPaused = segmentClosed }

    /**
     * The highest point id in the segments of track [trackId] before its last one, -1 when it has
     * none: the points above it are the segment being recorded.
     */
    fun maxSegmentId(trackId: Long): Long {
        val id = trackId.toString()
        // The subquery finds the last segment, and the result is the largest point id below it.
        // Example: points 1-3 in seg 0 and 4-5 in seg 1 give 3; a single segment gives NULL and so
        // -1.
        database.rawQuery("SELECT MAX(_id) FROM trackpoints WHERE track_id=? AND seg<(SELECT MAX(seg) FROM trackpoints WHERE track_id=?)", arrayOf(id, id)).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
        }
    }

    /**
     * Write the points of the tracks [ids] in [format] to a file in [targetDir] named after the
     * first track; the segments follow each other.
     *
     * @param encoding the GPX encoding, UTF-8 if null
     */
    fun exportTrack(ctx: Context, format: ExportShareHelper.ExportFormat, targetDir: File, encoding: String?, ids: LongArray): File {
        val tracks = ArrayList<Track2>()
        // Ids with no track are skipped.
        for (id in ids) getTrack(id)?.let { tracks.add(it) }
        val first = tracks.firstOrNull()
        val name = first?.name?.takeIf { it.isNotBlank() }
        // A blank or missing first name gives track_ plus the first track's id, else the first
        // requested id, else 0.
        val baseName = if (name != null) FileUtils.sanitizeFileName(name) else "track_" + (first?.id ?: ids.firstOrNull() ?: 0L)
        val points = ArrayList<GeoPoint>()
        // Points of all tracks and segments are joined into one list for the KML writers, so
        // segment breaks are lost there; GPX and CSV get the tracks themselves.
        tracks.forEach { t -> t.segments.forEach { s -> s.points.forEach { points.add(GeoPoint(it.latitude, it.longitude)) } } }
        // Formats other than GPX, KMZ and CSV are written as KML.
        return when (format) {
            ExportShareHelper.ExportFormat.GPX -> File(targetDir, "$baseName.gpx").also { GpxWriter(encoding ?: "UTF-8").writeTracks(tracks, it) }
            ExportShareHelper.ExportFormat.KMZ -> {
                val docKml = File(targetDir, "doc.kml")
                KmlWriter().write(name, points, docKml)
                val kmz = File(targetDir, "$baseName.kmz")
                try {
                    // doc.kml is deleted in finally, so it is removed even when zipping fails.
                    ZipOutputStream(FileOutputStream(kmz)).use { FileUtils.addToZip(it, docKml) }
                } finally {
                    docKml.delete()
                }
                kmz
            }
            ExportShareHelper.ExportFormat.CSV -> app.io.CsvExporter().export(ctx, File(targetDir, "$baseName.csv"), tracks, null)
            else -> File(targetDir, "$baseName.kml").also { KmlWriter().write(name, points, it) }
        }
    }
}
