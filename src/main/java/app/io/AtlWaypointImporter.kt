/*
 * Reads a waypoint zip archive back into waypoints. readEntries walks the entries in order and
 * parses the wp.atlwp JSON array into Waypoint objects. It extracts into the app cache directory
 * only those other files whose name matches a photo listed by a waypoint. importFrom then adds the
 * returned waypoints to the collection. The list of wanted photo names is filled while the JSON is
 * parsed, so a photo entry is extracted only if it comes after wp.atlwp in the archive.
 */
package app.io

import model.Waypoint
import android.content.Context
import app.geo.FileUtils
import app.geo.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class AtlWaypointImporter : Importer() {

    /**
     * Reads the waypoints of a zip stream and adds them to the collection
     */
    @Throws(IOException::class, JSONException::class)
    override fun importFrom(ctx: Context, dCol: WaypointCollection, stream: InputStream?, options: ParseOptions?) {
        // A null stream counts as nothing to import and raises no error.
        if (stream == null)
            return
        // The whole archive is read before anything is added, so an exception during parsing
        // leaves the collection unchanged.
        val points: ArrayList<Waypoint> = readEntries(ctx, stream)

        for (point in points) {
            dCol.addWaypoint(point)
        }
    }

    /**
     * Reads a list of waypoints from a zip stream and extracts their photos to the cache directory
     */
    @Throws(IOException::class, JSONException::class)
    fun readEntries(ctx: Context, inStream: InputStream): ArrayList<Waypoint> {
        val points: ArrayList<Waypoint> = ArrayList()
        val cacheDir: File = ctx.cacheDir

        // Photo files referenced by the waypoints
        val files: ArrayList<String> = ArrayList()

        // use closes the zip stream, and through it the caller's stream, when reading ends or
        // fails.
        ZipInputStream(inStream).use { zipInputStream ->

            while (true) {
                // nextEntry returns null after the last entry, which ends the loop.
                val entry: ZipEntry = zipInputStream.nextEntry ?: break
                if (entry.name == "wp.atlwp") {
                    // The reader is not closed, because closing it would close the zip stream and
                    // stop reading later entries; readText reads only up to the end of the current
                    // entry.
                    val input: BufferedReader = BufferedReader(InputStreamReader(zipInputStream))
                    val pointsJson = JSONArray(input.readText())
                    for (i in 0 until pointsJson.length()) {
                        val pointJson = pointsJson.getJSONObject(i)
                        // name, lat, lon and timestamp are required: if any is missing, getString,
                        // getDouble or getLong throws JSONException, which aborts the whole
                        // import.
                        val name: String = pointJson.getString("name")
                        val desc: String? =
                            if (pointJson.has("desc")) pointJson.getString("desc") else null
                        val lat: Double = pointJson.getDouble("lat")
                        val lon: Double = pointJson.getDouble("lon")
                        val time: Long = pointJson.getLong("timestamp")
                        val hasAlt: Boolean = pointJson.has("alt")
                        // The fallbacks 0f and 0 never reach the waypoint, because the has flags
                        // decide whether the setters are called.
                        val alt: Float =
                            if (hasAlt) pointJson.getDouble("alt").toFloat() else 0f
                        val hasMapIcon: Boolean = pointJson.has("mapicon_id")
                        val mapIcon: Int =
                            if (hasMapIcon) pointJson.getInt("mapicon_id") else 0
                        // -1 marks a missing zoom, so a stored zoom of -1 is also left unset.
                        val zoomLevel: Int =
                            if (pointJson.has("zoom")) pointJson.getInt("zoom") else -1
                        val point = Waypoint(name, lat, lon, time)
                        point.setDescription(desc)
                        if (hasAlt)
                            point.setAltitude(alt)
                        if (hasMapIcon)
                            point.setIconId(mapIcon)
                        if (zoomLevel != -1)
                            point.setZoomLevel(zoomLevel)
                        // Photo paths of the waypoint
                        val photoTaken: ArrayList<String>? = parsePhotoPaths(obj = pointJson)
                        // All names go into files so that later entries can be matched, but only
                        // the first becomes the waypoint's img_path, as a bare name such as
                        // "IMG_1.jpg".
                        if (photoTaken != null && !photoTaken.isEmpty()) {
                            files.addAll(photoTaken)
                            point.setExtra("img_path", photoTaken.first())
                        }
                        points.add(point)
                    }
                } else if (!entry.isDirectory) {
                    // For example, "photos/IMG_1.jpg" becomes "IMG_1.jpg", which matches the names
                    // stored in the JSON.
                    val entryPath: String = stripDirectory(path = entry.name)
                    // Only extract files referenced by a waypoint
                    if (files.contains(entryPath)) {
                        Logger.logInfo("AtloWaypointImporter: asset found: ${entry.name}")
                        // The file goes straight into the cache directory under that name, and
                        // FileOutputStream replaces any file already there.
                        val outFile = File(cacheDir, entryPath)
                        // Skip entries resolving outside the cache directory
                        if (!outFile.canonicalPath.startsWith(cacheDir.canonicalPath))
                            continue
                        FileUtils.prepareFile(cacheDir, entryPath, false)
                        // copyTo stops at the end of the current entry, and only the file stream
                        // is closed afterwards.
                        FileOutputStream(outFile).use { fileOutputStream ->
                            zipInputStream.copyTo(
                                fileOutputStream
                            )
                        }
                    }
                }
            }
        }

        return points
    }

    /**
     * Reads the photo paths of a waypoint entry, or null if it has none
     */
    private fun parsePhotoPaths(obj: JSONObject): ArrayList<String>? {
        // An empty array yields an empty list rather than null; the caller treats both the same
        // way.
        return if (obj.has("photoInfoPaths")) {
            val infosJson: JSONArray = obj.getJSONArray("photoInfoPaths")
            val infoPaths: ArrayList<String> = ArrayList()
            val infosCount: Int = infosJson.length()

            for (i in 0 until infosCount) {
                infoPaths.add(infosJson.getString(i))
            }
            infoPaths
        } else {
            null
        }
    }

    /**
     * Strips the directory of an entry in a zip file
     */
    private fun stripDirectory(path: String): String {
        var entryPath: String = path
        // Only the first slash counts, so "a/b/c.jpg" becomes "b/c.jpg", and a name without a
        // slash is returned unchanged.
        val delim: Int = path.indexOf('/')
        if (delim != -1) {
            entryPath = path.substring(delim + 1)
        }
        return entryPath
    }
}
