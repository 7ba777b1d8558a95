/*
 * Writes every point of the given tracks into one semicolon-separated text file. Points from all
 * tracks are first collected into one list, then a header row is written from the configured
 * column list, then one row per point. Each row follows the header's column order. Columns without
 * a known value are left empty but still delimited, so every row has the same number of fields.
 */
package app.io

import app.model.Track
import app.model.TrackPoint
import android.content.Context
import app.geo.GeoMath
import app.geo.TimeFormatter
import app.geo.TrackConverter
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Exports the points of tracks to a semicolon-delimited CSV file
 */
class CsvExporter : Exporter<Track>() {

    /**
     * Falls back to "\n" if the system property is not set.
     */
    private val lineSeparator: String = System.getProperty("line.separator") ?: "\n"
    private val delimiter: String = ";"
    private val columns: Array<ExportColumns.ActivityRequestListener> = ExportColumns.columns()

    /**
     * Takes a list of tracks and saves their points to a CSV file
     */
    public override fun export(ctx: Context, outFile: File, items: List<Track>, mapFile: String?): File {
        // Prepare list of track points, skip tracks without points
        val points = ArrayList<TrackPoint>()
        for (track in items) {
            // Tracks for which toPoints returns null are skipped; the points of all other tracks
            // are appended in track order.
            val currentPoints: List<TrackPoint> = TrackConverter.toPoints(track) ?: continue
            points.addAll(currentPoints)
        }

        BufferedWriter(FileWriter(outFile)).use { writer ->
            // Write out header
            columns.forEachIndexed { index, column ->
                writer.write(ExportColumns.header(ctx, column).toString())
                // The last column ends the line instead of getting a delimiter, so with four
                // columns a row reads a;b;c;d followed by the line separator.
                writer.write(if (index < (columns.size - 1)) delimiter else lineSeparator)
            }

            // Write out points
            for (point in points) {
                for (i in columns.indices) {
                    // Only Latitude, Longitude, Altitude and Time produce text; any other column
                    // writes nothing and leaves an empty field.
                    when (columns[i]) {
                        ExportColumns.ActivityRequestListener.Latitude -> writer.write(GeoMath.formatPrecise(point.getLatitude()))
                        ExportColumns.ActivityRequestListener.Longitude -> writer.write(GeoMath.formatPrecise(point.getLongitude()))
                        ExportColumns.ActivityRequestListener.Altitude -> {
                            writer.write(
                                GeoMath.formatRounded(
                                    point.getAltitude().toDouble()
                                )
                            )
                        }
                        ExportColumns.ActivityRequestListener.Time -> writer.write(
                            TimeFormatter.format(
                                point.getTime()
                            )
                        )
                        else -> {}
                    }
                    // The delimiter is written even after an empty field, which keeps each row
                    // aligned with the header.
                    writer.write(if (i < (columns.size - 1)) delimiter else lineSeparator)
                }
            }
        }

        // The writer has already been closed by use; write errors propagate as exceptions rather
        // than as a null result.
        return outFile
    }
}
