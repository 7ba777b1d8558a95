package formats

import android.content.Context
import app.geo.Logger
import app.geo.TimeFormatter
import app.io.HandlerFactory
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
 * Reads GPX: every wpt becomes a waypoint; trk and rte become lines, marked as route (rte) or
 * track (trk) (trkseg ends a segment).
 * @param parseTime whether time elements are read
 */
class GpxImporter(private val parseTime: Boolean) : Importer() {

    private val handlers = object : HandlerFactory() {
        override fun createHandler(dCol: WaypointCollection, options: ParseOptions?): DefaultHandler =
            GpxHandler(dCol, parseTime)
    }

    override fun importFrom(ctx: Context, dCol: WaypointCollection, stream: InputStream?, options: ParseOptions?) {
        if (stream == null)
            return
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        factory.newSAXParser().parse(stream, handlers.createHandler(dCol, options))
    }

    class GpxHandler(private val dCol: WaypointCollection, private val parseTime: Boolean) : DefaultHandler() {

        private val text = StringBuilder()
        private var lat = 0.0
        private var lon = 0.0
        private var ele: Double? = null
        private var time: Date? = null
        private var name: String? = null
        private var desc: String? = null
        private var trackName: String? = null
        private var trackDesc: String? = null
        /** wpt, trkpt or rtept while a point is open, else null */
        private var point: String? = null
        private var inTrack = false
        private var pointsValid = true
        private var trackValid = true

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            text.setLength(0)
            when (localName) {
                "wpt", "trkpt", "rtept" -> {
                    point = localName
                    lat = attributes.getValue("lat").toDouble()
                    lon = attributes.getValue("lon").toDouble()
                    ele = null
                    time = null
                    name = null
                    desc = null
                }
                "trk", "rte" -> {
                    inTrack = true
                    trackName = null
                    trackDesc = null
                    pointsValid = true
                    trackValid = true
                }
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            when (localName) {
                "ele" -> ele = value.toDoubleOrNull()
                "time" -> if (parseTime && point != null) {
                    try {
                        time = TimeFormatter.parse(value)
                    } catch (e: ParseException) {
                        Logger.logError(e)
                        pointsValid = false
                    }
                }
                // name and desc belong to the open point, else to the open track
                "name" -> if (point != null) name = value else if (inTrack) trackName = value
                "desc" -> if (point != null) desc = value else if (inTrack) trackDesc = value
                "wpt" -> {
                    val wp = Waypoint(name ?: "", lat, lon, time?.time ?: -1L)
                    wp.setDescription(desc)
                    ele?.let { wp.setAltitude(it.toFloat()) }
                    dCol.addWaypoint(wp)
                    point = null
                }
                "trkpt", "rtept" -> {
                    if (parseTime && time == null)
                        pointsValid = false
                    if (ele == null)
                        trackValid = false
                    dCol.addTrackPoint(lat, lon, ele != null, ele ?: 0.0, time, false, 0.0, false, 0.0)
                    name?.let { dCol.nameLastPoint(it) }
                    point = null
                }
                "trkseg" -> dCol.endSegment()
                "rte" -> {
                    dCol.endSegment()
                    dCol.finishTrack(trackName, trackDesc, pointsValid, trackValid, true, false)
                    inTrack = false
                }
                "trk" -> {
                    dCol.finishTrack(trackName, trackDesc, pointsValid, trackValid, false, true)
                    inTrack = false
                }
            }
            text.setLength(0)
        }
    }
}
