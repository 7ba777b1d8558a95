package formats

import android.content.Context
import app.geo.GeoMath
import app.geo.TimeFormatter
import app.io.Exporter
import model.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/** Writes waypoints to a semicolon-delimited CSV file, one line each after a header line. */
class CsvExporter : Exporter<Waypoint>() {

    private val lineSeparator: String = System.getProperty("line.separator") ?: "\n"
    private val delimiter = ";"

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, mapFile: String?): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write(listOf("Name", "Description", "Latitude", "Longitude", "Altitude", "Time").joinToString(delimiter))
            w.write(lineSeparator)
            for (wp in items) {
                val loc = wp.getLocation()
                val fields = listOf(
                    quote(wp.getName()),
                    quote(wp.getDescription()),
                    GeoMath.formatPrecise(loc.latitude),
                    GeoMath.formatPrecise(loc.longitude),
                    if (wp.hasAltitude()) GeoMath.formatRounded(wp.getAltitude().toDouble()) else "",
                    if (loc.time > 0) TimeFormatter.format(loc.time) else ""
                )
                w.write(fields.joinToString(delimiter))
                w.write(lineSeparator)
            }
        }
        return outFile
    }

    /** Text holding the delimiter, a quote or a line break is quoted, inner quotes doubled. */
    private fun quote(s: String?): String {
        if (s == null) return ""
        return if (s.contains(delimiter) || s.contains('"') || s.contains('\n') || s.contains('\r'))
            "\"" + s.replace("\"", "\"\"") + "\""
        else s
    }
}
