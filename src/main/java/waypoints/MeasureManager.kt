/*
 * Stores distance and area measurements as Shape rows in measurements.db, with each shape's points
 * packed into one text column. query reads rows in date order through read, and save writes them
 * back in the same "lat,lon;lat,lon" form that read parses. Export builds either the sync JSON
 * from toJSON or a KML file of placemarks; import returns null. Instances come from the
 * SingletonHolder companion.
 */
package waypoints

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.text.TextUtils
import app.geo.FileUtils
import app.io.ParseOptions
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.FileImportListener
import com.miberen.mapapp.SingletonHolder
import model.GeoPoint
import model.Shape
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The stored distance and area measurements (one row per [Shape]). Instances come from
 * getInstance; the constructor opens the database.
 */
class MeasureManager private constructor(context: Context) : FileExporter {

    companion object : SingletonHolder<MeasureManager, Context>(::MeasureManager)

    private class MeasureDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "measurements.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "name TEXT, comment TEXT, type INTEGER NOT NULL DEFAULT 0, date INTEGER, thumbnailPath TEXT, points TEXT);")
        }

        /**
         * Empty, so raising the version leaves the table unchanged.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * The application context keeps the singleton from holding an Activity.
     */
    private val database: SQLiteDatabase = MeasureDbHelper(context.applicationContext).writableDatabase

    /**
     * Columns are read by position, so read depends on the projection order in query. Points
     * "48.1,11.5;48.2,11.6" give two GeoPoints; an empty or NULL column gives an empty list.
     */
    private fun read(c: Cursor) = Shape(c.getLong(0), c.getString(1)).apply {
        comment = c.getString(2)
        // The stored ordinal indexes the enum entries; a value outside them throws.
        type = Shape.DownloadListener.entries[c.getInt(3)]
        date = c.getLong(4)
        thumbnailPath = c.getString(5)
        // "lat,lon;lat,lon;..."
        points = c.getString(6)?.split(';')?.filter { it.isNotEmpty() }
            ?.map { GeoPoint(it.substringBefore(',').toDouble(), it.substringAfter(',').toDouble()) } ?: emptyList()
    }

    private fun query(selection: String?, args: Array<String>?): ArrayList<Shape> {
        val result = ArrayList<Shape>()
        // use closes the cursor after the rows are read.
        database.query("measurements", arrayOf("_id", "name", "comment", "type", "date", "thumbnailPath", "points"),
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
            // Only latitude and longitude are kept, the inverse of the parsing in read.
            put("points", shape.points.joinToString(";") { "${it.latitude},${it.longitude}" })
        }
        if (shape.id == -1L) {
            // insert returns -1 on failure, so the shape then still counts as new.
            shape.id = database.insert("measurements", null, cv)
        } else {
            // An id with no row updates nothing; the result is not checked.
            database.update("measurements", cv, "_id=?", arrayOf(shape.id.toString()))
        }
    }

    /** @return how many rows were deleted. */
    fun deleteMeasurements(ids: Array<Long>): Int {
        // Ids [4, 9] give "_id IN (?,?)" with args "4" and "9".
        if (ids.isEmpty()) return 0
        val placeholders = ids.joinToString(",") { "?" }
        return database.delete("measurements", "_id IN ($placeholders)", ids.map { it.toString() }.toTypedArray())
    }

    /** The measurement of the first id (the export dialog's single shape), null if none. */
    fun getShape(ids: List<Long>): Shape? = ids.firstOrNull()?.let { getMeasurement(it) }

    /**
     * One query per id; ids without a row are dropped and the order of ids is kept.
     */
    fun getShapesByIds(ids: LongArray): List<Shape> = ids.toList().mapNotNull { getMeasurement(it) }

    /**
     * One file of all measurements of [ids] in [toDir], named [name]: their sync JSON, or KML
     * (a placemark each, with name and comment). Null when none of them exists.
     */
    override fun exportFile(ctx: Context, format: ExportShareHelper.ExportFormat, toDir: File, name: String?, ids: LongArray): File? {
        val shapes = getShapesByIds(ids)
        if (shapes.isEmpty()) return null
        // Falls back to the first shape's name, then to "measurements", before sanitizing.
        val base = FileUtils.sanitizeFileName(name ?: shapes.first().name ?: "measurements")
        if (format == ExportShareHelper.ExportFormat.JSON) {
            return File(toDir, "$base.json").apply { writeText(toJSON(*ids).toString()) }
        }
        // Every format other than JSON writes KML, and its placemarks carry name and description
        // only, escaped with htmlEncode, with no geometry.
        val kml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
        for (s in shapes) {
            kml.append("<Placemark><name>").append(TextUtils.htmlEncode(s.name ?: ""))
                .append("</name><description>").append(TextUtils.htmlEncode(s.comment ?: ""))
                .append("</description></Placemark>\n")
        }
        kml.append("</Document></kml>\n")
        return File(toDir, "$base.kml").apply { writeText(kml.toString()) }
    }

    /** Measurements are not read from files; nothing is imported. */
    override fun importWaypoints(ctx: Context, format: ExportShareHelper.ExportFormat?, uri: Uri, forceGroup: String?,
                                 options: ParseOptions?, listener: FileImportListener?): LongArray? = null

    /**
     * Items hold the type by enum name, not by the ordinal stored in the table, and no points;
     * inst_local_id is the first id even if it has no row.
     */
    override fun toJSON(vararg itemIDs: Long): JSONObject {
        val items = JSONArray()
        for (s in getShapesByIds(itemIDs)) {
            items.put(JSONObject().put("_id", s.id).put("name", s.name).put("comment", s.comment)
                .put("type", s.type.name).put("date", s.date))
        }
        return JSONObject().put("type", "measurement").put("db_version", 1)
            .put("inst_local_id", itemIDs.firstOrNull() ?: -1L).put("items", items)
    }
}
