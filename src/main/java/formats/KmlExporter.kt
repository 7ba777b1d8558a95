package formats

import android.content.Context
import app.geo.GeoMath
import app.geo.KmlTags
import app.geo.TimeFormatter
import app.io.Exporter
import app.io.KmlStyles
import model.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.Writer

/** Writes waypoints as Point placemarks of a KML document. */
open class KmlExporter(protected val ctx: Context) : Exporter<Waypoint>() {

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, mapFile: String?): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            writeKml(w, items, mapFile ?: outFile.name, null)
        }
        return outFile
    }

    /**
     * @param photoDir when set, a waypoint's photo ("wp_photo_file") is shown in its description
     * from this directory of the archive
     */
    protected fun writeKml(w: Writer, items: List<Waypoint>, docName: String, photoDir: String?) {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        w.write(KmlTags.startTagWithAttrs("kml", KmlStyles.kmlNamespace()))
        w.write(KmlTags.startTag("Document"))
        w.write(KmlTags.element("name", KmlTags.escape(docName)))
        for (wp in items) {
            val loc = wp.getLocation()
            w.write(KmlTags.startTag("Placemark"))
            w.write(KmlTags.element("name", KmlTags.escape(wp.getName())))
            val photo = if (photoDir != null && wp.hasExtra("wp_photo_file")) wp.getExtra("wp_photo_file") as File? else null
            val desc = KmlTags.escape(wp.getDescription())
            if (photo != null && photo.exists()) {
                w.write(KmlTags.element("description", "<![CDATA[$desc<br/><img src=\"$photoDir/${photo.name}\"/>]]>"))
            } else if (desc.isNotEmpty()) {
                w.write(KmlTags.element("description", desc))
            }
            if (loc.time > 0) {
                w.write(KmlTags.startTag("TimeStamp"))
                w.write(KmlTags.element("when", TimeFormatter.format(loc.time)))
                w.write(KmlTags.endTag("TimeStamp"))
            }
            w.write(KmlTags.startTag("Point"))
            val alt = if (wp.hasAltitude()) "," + GeoMath.formatRounded(wp.getAltitude().toDouble()) else ""
            w.write(KmlTags.element("coordinates",
                GeoMath.formatPrecise(loc.longitude) + "," + GeoMath.formatPrecise(loc.latitude) + alt))
            w.write(KmlTags.endTag("Point"))
            w.write(KmlTags.endTag("Placemark"))
        }
        w.write(KmlTags.endTag("Document"))
        w.write(KmlTags.endTag("kml"))
    }
}
