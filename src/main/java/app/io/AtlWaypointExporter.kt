/*
 * Builds a zip archive of waypoints. toJson turns each waypoint into a JSON object, and export
 * gathers these into one array written as the entry wp.atlwp. export then adds every photo file
 * that still exists under photos/, using addFileEntry, which opens the file and hands it to
 * writeEntry. The JSON entry is always written before any photo, and each waypoint's JSON lists
 * only the photo's file name, so a reader can match later photo entries to waypoints once it has
 * parsed the JSON.
 */
package app.io

import model.Waypoint
import android.content.Context
import app.geo.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AtlWaypointExporter : Exporter<Waypoint>() {

    /**
     * Adds a file to the export zip
     * @param directory a subdirectory to write the file to, or null
     */
    private fun addFileEntry(zipOutputStream: ZipOutputStream, file: File, method: Int, directory: String?) {
        val size = file.length()
        // use closes the file stream when the copy ends or fails, while the zip stream stays open
        // for further entries.
        FileInputStream(file).use { inputStream ->
            writeEntry(
                stream = zipOutputStream,
                inStream = inputStream,
                name = file.name,
                method = method,
                directory = directory,
                size = size
            )
        }
    }

    private fun writeEntry(
        stream: ZipOutputStream,
        inStream: InputStream,
        name: String,
        method: Int,
        directory: String? = null,
        size: Long = -1L
    ) {
        // With directory "photos" and name "a.jpg" the entry path is "photos/a.jpg"; with a null
        // directory it is just the name.
        val path = directory?.let { "$directory/$name" } ?: name
        val entry = ZipEntry(path)

        // putNextEntry, the copy and closeEntry must run in this order; only the input is closed,
        // so later entries can still follow in the same zip stream.
        stream.putNextEntry(entry)
        inStream.use {
            inStream.copyTo(stream)
        }
        stream.closeEntry()
    }

    /**
     * Converts a waypoint to its JSON representation
     */
    @Throws(JSONException::class)
    private fun toJson(point: Waypoint): JSONObject {
        val json = JSONObject()
        // org.json's put with a null value removes the key, so a null description is simply left
        // out of the object.
        json.put("name", point.getName())
        json.put("desc", point.getDescription())
        json.put("mapicon_id", point.getIconId())
        json.put("zoom", point.getZoomLevel())
        // alt is written only when the waypoint has an altitude, so a missing altitude stays
        // distinct from an altitude of zero.
        if (point.hasAltitude()) {
            json.put("alt", point.getAltitude())
        }
        val loc = point.getLocation()
        json.put("lat", loc.latitude)
        json.put("lon", loc.longitude)
        json.put("timestamp", loc.time)
        // Only the photo's file name goes into the JSON, not its path; export stores the file
        // itself under photos/.
        if (point.hasExtra("wp_photo_file")) {
            val photo = point.getExtra("wp_photo_file") as File?
            if (photo != null && photo.exists()) {
                val photoInfos = JSONArray()
                photoInfos.put(photo.name)
                json.put("photoInfoPaths", photoInfos)
            }
        }
        return json
    }

    /**
     * Exports the waypoints as JSON in wp.atlwp inside a zip archive,
     * their photos are stored under photos/
     */
    public override fun export(ctx: Context, outFile: File, items: List<Waypoint>, mapFile: String?): File? {
        // Only JSONException is caught, logged and turned into a null result; I/O errors while
        // writing the zip propagate to the caller.
        try {
            val json = JSONArray()
            for (point in items)
                json.put(toJson(point))

            // use closes the zip stream, finishing the archive, even when an entry write throws.
            ZipOutputStream(FileOutputStream(outFile)).use { stream ->
                val inputStream = ByteArrayInputStream(json.toString().toByteArray(Charsets.UTF_8))
                writeEntry(
                    stream = stream,
                    inStream = inputStream,
                    name = "wp.atlwp",
                    method = ZipEntry.DEFLATED
                )
                // This is the same check as in toJson, so each photo name listed in the JSON gets
                // a matching entry under photos/ as long as the file still exists at this point.
                for (point in items) {
                    if (point.hasExtra("wp_photo_file")) {
                        val photo = point.getExtra("wp_photo_file") as File?
                        if (photo != null && photo.exists()) {
                            addFileEntry(stream, photo, ZipEntry.STORED, "photos")
                        }
                    }
                }
            }
        } catch (Ex: JSONException) {
            Logger.logError(Ex)
            return null
        }

        return outFile
    }
}
