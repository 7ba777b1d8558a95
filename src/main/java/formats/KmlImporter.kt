package formats

import android.content.Context
import app.geo.Logger
import app.geo.TimeFormatter
import app.io.Importer
import app.io.ParseOptions
import app.io.WaypointCollection
import model.Waypoint
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.io.InputStream
import java.text.ParseException
import java.util.Date
import javax.xml.parsers.SAXParserFactory

/**
 * Reads KML: a Placemark with a Point becomes a waypoint, one with a LineString a track of one
 * segment. Coordinates are "lon,lat[,alt]" tuples separated by whitespace.
 */
open class KmlImporter(private val parseTime: Boolean = true) : Importer() {

    override fun importFrom(ctx: Context, dCol: WaypointCollection, stream: InputStream?, options: ParseOptions?) {
        if (stream == null)
            return
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        factory.newSAXParser().parse(stream, KmlHandler(dCol, parseTime))
    }

    class KmlHandler(private val dCol: WaypointCollection, private val parseTime: Boolean) : DefaultHandler() {

        private val text = StringBuilder()
        private var inPlacemark = false
        private var name: String? = null
        private var desc: String? = null
        private var time: Date? = null
        private var pointCoords: String? = null
        private val lines = ArrayList<String>()
        /** the element the coordinates belong to: Point or LineString */
        private var geometry: String? = null

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            text.setLength(0)
            when (localName) {
                "Placemark" -> {
                    inPlacemark = true
                    name = null
                    desc = null
                    time = null
                    pointCoords = null
                    lines.clear()
                }
                "Point", "LineString" -> geometry = localName
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            if (inPlacemark) {
                when (localName) {
                    "name" -> name = value
                    "description" -> desc = value
                    "when" -> if (parseTime) {
                        try {
                            time = TimeFormatter.parse(value)
                        } catch (e: ParseException) {
                            Logger.logError(e)
                        }
                    }
                    "coordinates" -> when (geometry) {
                        "Point" -> pointCoords = value
                        "LineString" -> lines.add(value)
                    }
                    "Point", "LineString" -> geometry = null
                    "Placemark" -> {
                        finishPlacemark()
                        inPlacemark = false
                    }
                }
            }
            text.setLength(0)
        }

        private fun finishPlacemark() {
            pointCoords?.let { coords ->
                val t = tuple(coords.split(Regex("\\s+")).first()) ?: return@let
                val wp = Waypoint(name ?: "", t[1], t[0], time?.time ?: -1L)
                wp.setDescription(desc)
                if (t.size > 2) wp.setAltitude(t[2].toFloat())
                dCol.addWaypoint(wp)
            }
            if (lines.isEmpty()) return
            var trackValid = true
            for (line in lines) {
                for (s in line.split(Regex("\\s+"))) {
                    val t = tuple(s) ?: continue
                    if (t.size < 3) trackValid = false
                    dCol.addTrackPoint(t[1], t[0], t.size > 2, if (t.size > 2) t[2] else 0.0, null, false, 0.0, false, 0.0)
                }
                dCol.endSegment()
            }
            dCol.finishTrack(name, desc, true, trackValid, false, false)
        }

        /** lon, lat and maybe alt of one tuple, or null when it holds no two numbers */
        private fun tuple(s: String): DoubleArray? {
            val parts = s.split(',').mapNotNull { it.trim().toDoubleOrNull() }
            return if (parts.size < 2) null else parts.toDoubleArray()
        }
    }
}
