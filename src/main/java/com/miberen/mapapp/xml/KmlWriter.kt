package com.miberen.mapapp.xml

import app.geo.GeoMath
import app.geo.KmlTags
import model.GeoPoint
import java.io.File

/** Writes a route as a KML Placemark with one LineString (UTF-8). */
class KmlWriter {

    fun write(name: String?, points: List<GeoPoint>, file: File) {
        file.bufferedWriter().use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            w.write(KmlTags.startTagWithAttr("kml", "xmlns", "http://www.opengis.net/kml/2.2"))
            w.write(KmlTags.startTag("Document"))
            w.write(KmlTags.startTag("Placemark"))
            name?.let { w.write(KmlTags.element("name", KmlTags.escape(it))) }
            w.write(KmlTags.startTag("LineString"))
            w.write(KmlTags.element("coordinates", points.joinToString(" ") {
                GeoMath.formatPrecise(it.longitude) + "," + GeoMath.formatPrecise(it.latitude)
            }))
            w.write(KmlTags.endTag("LineString"))
            w.write(KmlTags.endTag("Placemark"))
            w.write(KmlTags.endTag("Document"))
            w.write(KmlTags.endTag("kml"))
        }
    }
}
