/*
 * Writes a single track to a KML file in one of two layouts, chosen by the constructor's mode.
 * export checks that it got exactly one track with at least one point, converts it with
 * TrackConverter, then hands off to a writer. MODE_TRACK, and any unrecognised mode, produces a
 * plain LineString of comma-joined coordinates. The two gx modes produce a timed gx:Track; the
 * tour mode also gives the Placemark an id and passes a flag to the line style. Each writer
 * creates the file afresh and closes it through use, even when a write throws.
 */
package app.io

import android.content.Context
import app.geo.GeoMath
import app.geo.KmlTags
import app.geo.TimeFormatter
import app.geo.TrackConverter
import app.model.Track
import app.model.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class KmlTrackExporter(private val mode: Int) : Exporter<Track>() {

    override fun export(ctx: Context, outFile: File, items: List<Track>, name: String?): File {
        // An empty list is rejected here, before items[0] is read.
        if (items.isEmpty()) throw IllegalArgumentException("Track must not be null!")
        // Lists with more than one track are refused, so only items[0] is ever written.
        if (items.size > 1) throw IllegalArgumentException("Only one track is supported!")
        val track = items[0]
        // This falls back to "Track" when dbItem or its name is null. Only the gx layout uses this
        // name; the plain layout names itself after the file.
        val trackName = track.dbItem?.name ?: "Track"
        val points = TrackConverter.toPoints(track)
        // A null or empty point list fails here, so both writers always get at least one point.
        if (points == null || points.size < 1) throw IllegalArgumentException("Track contains less than 1 trackpoint")
        // mode is compared by equality only, so an unlisted value such as 3, or a sum such as 6,
        // reaches the else branch and gets the plain layout.
        when (mode) {
            MODE_TRACK -> writeTrackKml(points, outFile)
            MODE_GX_TRACK, MODE_GX_TOUR -> writeGxTrackKml(trackName, points, outFile)
            else -> writeTrackKml(points, outFile)
        }
        return outFile
    }

    private fun writeTrackKml(points: ArrayList<TrackPoint>, file: File) {
        // FileWriter replaces any existing content. use flushes and closes the buffered writer on
        // every exit path.
        BufferedWriter(FileWriter(file)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            writer.write(KmlTags.startTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            writer.write(KmlTags.startTag("Document"))
            writer.write(KmlTags.element("name", KmlTags.escape(file.name)))
            writer.write(KmlStyles.trackStyles())
            writer.write(KmlStyles.iconStyle("sh_grn-circle"))
            writer.write(KmlStyles.altIconStyle("sh_red-circle"))
            writer.write(KmlTags.startTag("Placemark"))
            writer.write(KmlTags.element("name", KmlTags.escape(file.name)))
            writer.write(KmlTags.element("styleUrl", "#track"))
            writer.write(KmlTags.startTag("MultiGeometry"))
            writer.write(KmlTags.startTag("LineString"))
            // The opening tag is written inline so the coordinate tuples follow it directly.
            writer.write(KmlTags.openTagInline("coordinates"))
            // Each point is written as longitude, latitude, altitude joined by commas. A trailing
            // space separates it from the next tuple.
            for (point in points) {
                writer.write(GeoMath.helper.formatPrecise(point.longitude))
                writer.write(",")
                writer.write(GeoMath.helper.formatPrecise(point.latitude))
                writer.write(",")
                writer.write(GeoMath.helper.formatRounded(point.altitude.toDouble()))
                writer.write(" ")
            }
            writer.write(KmlTags.endTag("coordinates"))
            writer.write(KmlTags.endTag("LineString"))
            writer.write(KmlTags.endTag("MultiGeometry"))
            writer.write(KmlTags.endTag("Placemark"))
            writer.write(KmlTags.endTag("Document"))
            writer.write(KmlTags.endTag("kml"))
        }
    }

    private fun writeGxTrackKml(trackName: String, points: ArrayList<TrackPoint>, file: File) {
        // The gx track and tour modes share this writer and differ only by this flag.
        val withTour = mode == MODE_GX_TOUR
        BufferedWriter(FileWriter(file)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            writer.write(KmlTags.startTagWithAttrs(
                    "kml", KmlStyles.gxNamespace(), KmlStyles.kmlNamespace()))
            writer.write(KmlTags.startTag("Document"))
            writer.write(KmlTags.element("open", "1"))
            writer.write(KmlTags.element("visibility", "1"))
            // The line style gets width 5 and the tour flag.
            writer.write(KmlStyles.trackLineStyle("track", -0x33ffff01, 5f, withTour))
            if (withTour) {
                // Only in tour mode does the Placemark carry the id "tour".
                writer.write(KmlTags.startTagWithAttr("Placemark", "id", "tour"))
            } else {
                writer.write(KmlTags.startTag("Placemark"))
            }
            writer.write(KmlTags.element("name", KmlTags.escape(trackName)))
            writer.write(KmlTags.element("styleUrl", "#track"))
            writer.write(KmlTags.openTagInline("gx:MultiTrack"))
            // Altitude is clamped to the ground, although altitudes are still written in each
            // coord.
            writer.write(KmlTags.element("altitudeMode", "clampToGround"))
            writer.write(KmlTags.element("gx:interpolate", "1"))
            writer.write(KmlTags.openTagInline("gx:Track"))
            // For each point a when element is written, followed by its gx:coord. This keeps times
            // and positions paired in order. Here the coord is space-separated "lon lat alt", not
            // comma-joined as in the plain layout.
            for (point in points) {
                writer.write(KmlTags.element("when", TimeFormatter.format(point.time)))
                writer.write(KmlTags.element("gx:coord", StringBuilder(
                        GeoMath.helper.formatPrecise(
                                point.longitude))
                        .append(" ")
                        .append(GeoMath.helper.formatPrecise(point.latitude))
                        .append(" ")
                        .append(GeoMath.helper.formatRounded(point.altitude.toDouble()))
                        .toString()))
            }
            writer.write(KmlTags.endTag("gx:Track"))
            writer.write(KmlTags.endTag("gx:MultiTrack"))
            writer.write(KmlTags.endTag("Placemark"))
            writer.write(KmlTags.endTag("Document"))
            writer.write(KmlTags.endTag("kml"))
        }
    }

    /**
     * The modes are distinct powers of two, but export matches only these exact values.
     */
    companion object {
        const val MODE_TRACK = 1
        const val MODE_GX_TRACK = 2
        const val MODE_GX_TOUR = 4
    }
}
