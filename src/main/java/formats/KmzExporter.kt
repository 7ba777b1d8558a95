package formats

import android.content.Context
import model.Waypoint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes waypoints as a KMZ archive: doc.kml first, then, when [withPhotos] is set, the photos
 * the waypoints carry ("wp_photo_file") under files/.
 */
class KmzExporter(ctx: Context, private val withPhotos: Boolean) : KmlExporter(ctx) {

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, mapFile: String?): File {
        ZipOutputStream(FileOutputStream(outFile)).use { zip ->
            zip.putNextEntry(ZipEntry("doc.kml"))
            val w = OutputStreamWriter(zip, Charsets.UTF_8)
            writeKml(w, items, mapFile ?: outFile.name, if (withPhotos) PHOTO_DIR else null)
            w.flush()
            zip.closeEntry()
            if (withPhotos) {
                val written = HashSet<String>()
                for (wp in items) {
                    val photo = (if (wp.hasExtra("wp_photo_file")) wp.getExtra("wp_photo_file") as File? else null) ?: continue
                    if (!photo.exists() || !written.add(photo.name)) continue
                    zip.putNextEntry(ZipEntry("$PHOTO_DIR/${photo.name}"))
                    FileInputStream(photo).use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        return outFile
    }

    companion object {
        private const val PHOTO_DIR = "files"
    }
}
