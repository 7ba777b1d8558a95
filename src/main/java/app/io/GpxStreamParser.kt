package app.io

import model.Waypoint
import formats.GpxImporter
import formats.WaypointCollector
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

/** Reads the waypoints (wpt) of a GPX stream; tracks and routes in it are passed over. */
class GpxStreamParser {

    fun parse(stream: InputStream): ArrayList<Waypoint> {
        val collector = WaypointCollector()
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        factory.newSAXParser().parse(stream, GpxImporter.GpxHandler(collector, true))
        return collector.waypoints
    }
}
