package com.miberen.mapapp.xml

import app.geo.GeoMath
import app.geo.KmlTags
import app.geo.TimeFormatter
import model.GeoPoint
import model.Track2
import java.io.File
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.charset.Charset

/** Writes a route (name, description, named points) as the rte element, or tracks as trk elements, of a GPX 1.1 file in the given [encoding]. */
class GpxWriter(private val encoding: String) {

    fun write(name: String?, desc: String?, points: List<GeoPoint>, file: File) = document(file) { w ->
        w.write(KmlTags.startTag("rte"))
        name?.let { w.write(KmlTags.element("name", KmlTags.escape(it))) }
        desc?.takeIf { it.isNotEmpty() }?.let { w.write(KmlTags.element("desc", KmlTags.escape(it))) }
        for (p in points) {
            w.write("<rtept lat=\"${GeoMath.formatPrecise(p.latitude)}\" lon=\"${GeoMath.formatPrecise(p.longitude)}\">")
            if (p.hasAltitude()) w.write(KmlTags.element("ele", GeoMath.formatRounded(p.altitude.toDouble())).trimEnd())
            // the point's name, which the route store keeps as its "label"
            p.getStringAttribute("label")?.let { w.write(KmlTags.element("name", KmlTags.escape(it)).trimEnd()) }
            w.write("</rtept>\n")
        }
        w.write(KmlTags.endTag("rte"))
    }

    /** Writes [tracks] as trk elements: a trkseg for each segment, each point with its elevation and time when it has them. */
    fun writeTracks(tracks: List<Track2>, file: File) = document(file) { w ->
        for (t in tracks) {
            w.write(KmlTags.startTag("trk"))
            t.name?.let { w.write(KmlTags.element("name", KmlTags.escape(it))) }
            t.desc?.takeIf { it.isNotEmpty() }?.let { w.write(KmlTags.element("desc", KmlTags.escape(it))) }
            for (s in t.segments) {
                w.write(KmlTags.startTag("trkseg"))
                for (p in s.points) {
                    w.write("<trkpt lat=\"${GeoMath.formatPrecise(p.latitude)}\" lon=\"${GeoMath.formatPrecise(p.longitude)}\">")
                    if (p.hasAltitude()) w.write(KmlTags.element("ele", GeoMath.formatRounded(p.altitude.toDouble())).trimEnd())
                    if (p.hasTime) w.write(KmlTags.element("time", TimeFormatter.format(p.time)).trimEnd())
                    w.write("</trkpt>\n")
                }
                w.write(KmlTags.endTag("trkseg"))
            }
            w.write(KmlTags.endTag("trk"))
        }
    }

    private fun document(file: File, body: (Writer) -> Unit) {
        OutputStreamWriter(file.outputStream(), Charset.forName(encoding)).buffered().use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"$encoding\"?>\n")
            w.write("<gpx version=\"1.1\" creator=\"\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            body(w)
            w.write("</gpx>\n")
        }
    }
}
