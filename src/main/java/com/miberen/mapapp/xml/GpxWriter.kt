package com.miberen.mapapp.xml

import app.geo.GeoMath
import app.geo.KmlTags
import model.GeoPoint
import java.io.File
import java.io.OutputStreamWriter
import java.nio.charset.Charset

/** Writes a route as the rte element of a GPX 1.1 file in the given [encoding]. */
class GpxWriter(private val encoding: String) {

    fun write(name: String?, points: List<GeoPoint>, file: File) {
        OutputStreamWriter(file.outputStream(), Charset.forName(encoding)).buffered().use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"$encoding\"?>\n")
            w.write("<gpx version=\"1.1\" creator=\"\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            w.write(KmlTags.startTag("rte"))
            name?.let { w.write(KmlTags.element("name", KmlTags.escape(it))) }
            for (p in points) {
                w.write("<rtept lat=\"${GeoMath.formatPrecise(p.latitude)}\" lon=\"${GeoMath.formatPrecise(p.longitude)}\">")
                if (p.hasAltitude()) w.write(KmlTags.element("ele", GeoMath.formatRounded(p.altitude.toDouble())).trimEnd())
                w.write("</rtept>\n")
            }
            w.write(KmlTags.endTag("rte"))
            w.write("</gpx>\n")
        }
    }
}
