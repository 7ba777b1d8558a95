package formats

import android.content.Context
import app.geo.GeoMath
import app.geo.KmlTags
import app.geo.TimeFormatter
import app.io.Exporter
import model.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/** Writes waypoints as the wpt elements of a GPX 1.1 file. */
class GpxExporter(private val creator: String) : Exporter<Waypoint>() {

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, mapFile: String?): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            w.write("<gpx version=\"1.1\" creator=\"${KmlTags.escape(creator)}\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            for (wp in items) {
                val loc = wp.getLocation()
                w.write("<wpt lat=\"${GeoMath.formatPrecise(loc.latitude)}\" lon=\"${GeoMath.formatPrecise(loc.longitude)}\">\n")
                if (wp.hasAltitude())
                    w.write(KmlTags.element("ele", GeoMath.formatRounded(wp.getAltitude().toDouble())))
                // points without a time (-1) get no time element
                if (loc.time > 0)
                    w.write(KmlTags.element("time", TimeFormatter.format(loc.time)))
                w.write(KmlTags.element("name", KmlTags.escape(wp.getName())))
                wp.getDescription()?.let { w.write(KmlTags.element("desc", KmlTags.escape(it))) }
                w.write("</wpt>\n")
            }
            w.write("</gpx>\n")
        }
        return outFile
    }
}
