package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import model.DBItem
import util.CoordinateHolder
import app.geo.DateFormatHelper
import app.geo.ErrorMessages
import app.geo.FileUtils
import app.geo.Logger
import app.geo.MimeTypes

/**
 * Helper functions facilitating exporting the files and sharing them.
 *
 */
object ExportShareHelper {

    /**
     * Files exportable..
     */
    enum class ExportFormat {
        /**
         * The "[GPS eXchange Format](http://www.topografix.com/gpx.asp)".
         */
        GPX,

        /**
         * [Keyhole Markup Language](https://developers.google.com/kml/documentation/)
         */
        KML,

        /**
         * Compressed [Keyhole Markup Language](https://developers.google.com/kml/documentation/)
         */
        KMZ,

        TCX,
        TEXT,

        /**
         * Comma-separated values
         */
        CSV,
        JSON,
        MIBEREN_SYNC_JSON,
        MIBEREN_WAYPOINT,

        PDF
    }

    /**
     * Each extension keeps its leading dot, so callers append it directly to a base name.
     */
    fun extensionOf(format: ExportFormat): String = when (format) {
        ExportFormat.GPX -> ".gpx"
        ExportFormat.KML -> ".kml"
        ExportFormat.KMZ -> ".kmz"
        ExportFormat.TEXT -> ".txt"
        ExportFormat.CSV -> ".csv"
        ExportFormat.JSON -> ".json"
        ExportFormat.MIBEREN_SYNC_JSON -> ".atlsyncjson"
        ExportFormat.MIBEREN_WAYPOINT -> ".atlwpz"
        ExportFormat.PDF -> ".pdf"
        else -> throw IllegalArgumentException("unknown format!")
    }

    /**
     * An empty list gives "Empty" plus the extension, e.g. "Empty.gpx". The extension is only
     * added when the label does not already contain it, so a single item named "track.gpx" is left
     * as it is.
     */
    fun labelWithExtension(format: ExportFormat, singular: String, plural: String, items: List<DBItem>): String {
        val ext = extensionOf(format)
        if (items.isEmpty()) return "Empty$ext"
        return countLabel(singular, plural, items).let {
            if (!it.contains(ext)) "$it$ext" else it
        }
    }

    /**
     * A single item uses its own name. Any other count, including 0, gives count, plural and a
     * timestamp, e.g. "3_tracks_" plus the timestamp. A blank single name falls back to the
     * singular plus a timestamp, and only the non-blank branch goes through
     * FileUtils.sanitizeFileName.
     */
    fun countLabel(singular: String, plural: String, items: List<DBItem>): String {
        val pName = when (items.size) {
            1 -> items[0].name
            else -> "${items.size}_${plural}_${DateFormatHelper.timestamp()}"
        }

        return if (pName.isBlank()) {
            "${singular}_${DateFormatHelper.timestamp()}"
        } else {
            FileUtils.sanitizeFileName(pName)
        }
    }

    fun ensureExtension(fileName: String, format: ExportFormat): String {
        val ext = FileUtils.fileExtension(fileName)
        return extensionOf(format).let {
            when {
                ext == null -> fileName + it
                // This replaces an existing extension instead of appending a second one.
                // "route.txt" with GPX becomes "route.gpx". The extra 1 drops the dot before the
                // old extension.
                !it.contains(ext) -> "${fileName.substring(0, fileName.length - ext.length - 1)}$it"
                else -> fileName
            }
        }
    }

    /**
     * Returns the generic geo uri for the given [Location].
     */
    fun geoUri(loc: Location): String {
        // The coordinates go into the q parameter as latitude, a comma, then longitude.
        return StringBuilder("https://maps.google.com/maps?")
            .apply {
                append("q=")
                append(CoordinateHolder.formatDecimal(loc.latitude))
                append(',')
                append(CoordinateHolder.formatDecimal(loc.longitude))
            }.toString()
    }

    /**
     * Returns an [ExportFormat] or null.
     *
     * In the case the uri is null or the extension is not recognized it
     * will simply return null. No exception here!
     *
     * @param ctx A [Context].
     * @param uri The [Uri] pointing to the file.
     * @return An [ExportFormat] or null
     */
    fun formatFromUri(ctx: Context, uri: Uri?): ExportFormat? {
        if (uri == null) return null

        val fileName = try {
            // For content URIs the path is not the file name, so the display name is read from the
            // provider. Other schemes use the path as it is.
            if ("content" == uri.scheme) {
                ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // A provider without a display name column gives -1 here, which yields a
                        // null name and so a null format.
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it != -1 }
                            ?.let { cursor.getString(it) }
                    } else {
                        null
                    }
                }
            } else {
                uri.path
            }
        } catch (e: Exception) {
            Logger.logError(e)
            // Failures while querying are logged and end in null, keeping the no-exception
            // contract.
            return null
        }

        return try {
            // Matching ignores case, so "TRACK.GPX" is recognized. Only these five formats are
            // detected; every other extension returns null.
            when (FileUtils.fileExtension(fileName)?.lowercase()) {
                "atlwpz" -> ExportFormat.MIBEREN_WAYPOINT
                "csv" -> ExportFormat.CSV
                "gpx" -> ExportFormat.GPX
                "kml" -> ExportFormat.KML
                "kmz" -> ExportFormat.KMZ
                else -> null
            }
        } catch (e: Exception) {
            Logger.logError(e)
            null
        }
    }

    /**
     * Returns a display name for the export format.
     *
     * @param ctx A [Context].
     * @return The display string to be shown to a user.
     */
    fun displayName(ctx: Context, format: ExportFormat) = when (format) {
        ExportFormat.MIBEREN_WAYPOINT -> "MIBEREN Waypoint"
        ExportFormat.GPX -> "GPX"
        ExportFormat.MIBEREN_SYNC_JSON -> "MIBEREN Sync JSON"
        ExportFormat.KML -> "KML"
        ExportFormat.KMZ -> "KMZ"
        ExportFormat.TEXT -> ctx.getString(R.string.textFormat)
        ExportFormat.CSV -> "CSV"
        ExportFormat.JSON -> "JSON"
        ExportFormat.PDF -> "PDF"
        else -> throw IllegalArgumentException("unknown format!")
    }

    /**
     * Uses [Build.VERSION.SDK_INT] to see if we're >= [Build.VERSION_CODES.N].
     */
    fun canViewFile(ctx: Context, uri: Uri): Boolean {
        // On N and later this always answers false without asking the package manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false
        }

        val target = Intent(Intent.ACTION_VIEW)
        target.setDataAndType(uri, "file/*")
        return target.resolveActivityInfo(ctx.packageManager, 0) != null
    }

    /**
     * Check if there is an app available for sharing the given type of file.
     *
     * @param fPath The path to the file you want to share.
     * @return True if we can share the file based on the mime-type based on its file extension name.
     */
    fun canShareFile(ctx: Context, fPath: String): Boolean {
        // Without a MIME type derived from the name no share target can be resolved, so this
        // returns false.
        val mimeType = MimeTypes.mimeTypeFromName(fPath) ?: return false

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType(mimeType)
        return shareIntent.resolveActivityInfo(ctx.packageManager, 0) != null
    }

    /**
     * Parsed the geo uri scheme and returns a [Location] object if successful.
     * The first part is the latitude and longitude, what follows after the '?' are additional parameters.
     * Only 'q' is read and stored as the "qname" extra.
     *
     *
     * @return A new [Location] object with the very basic information parsed fromm the uri.
     */
    fun parseGeoUri(geoUri: String?): Location? {
        // The URI needs the "geo:" prefix and at least one more character. Anything else, or a
        // coordinate that is no number, returns null instead of throwing.
        if (geoUri == null || !geoUri.startsWith("geo:") || geoUri.trim().length < 5) {
            return null
        }

        val geoPart = geoUri.substring(4)
        val qIdx = geoPart.indexOf("?")

        // For example, "geo:48.1,11.5?q=Home" splits into "48.1" and "11.5?q=Home". The longitude
        // token is then cut at the '?'.
        val tokens = geoPart.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (tokens.size < 2) return null
        val latString = tokens[0]
        val (lngString, name) = if (qIdx == -1) {
            tokens[1] to null
        } else {
            val indexOfLastQMark = geoPart.substring(qIdx + 1).indexOf("q=")
            val lString = tokens[1].substring(
                0, tokens[1].indexOf('?')
            )

            if (indexOfLastQMark != -1) {
                // The name is everything after "q=", which is "Home" for the example above.
                lString to geoPart.substring(qIdx + 1).substring(indexOfLastQMark + 2)
            } else {
                lString to null
            }
        }

        val loc = Location("geo")
        loc.latitude = latString.toDoubleOrNull() ?: return null
        loc.longitude = lngString.toDoubleOrNull() ?: return null

        // A blank name adds no extras, so "qname" is only present when a name was given.
        name?.takeIf {
            it.isNotBlank()
        }?.also {
            val extras = Bundle()
            extras.putString("qname", it)
            loc.extras = extras
        }

        return loc
    }

    /**
     * The method to use for opening a file.
     *
     * @param ctx A [Context]
     * @param uri A file [Uri].
     */
    fun openFile(ctx: Context, uri: Uri) {
        val target = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "file/*")
            // NEW_TASK allows starting the viewer from a non-activity context. The read grant lets
            // the receiving app open the URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        try {
            ctx.startActivity(target)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, ErrorMessages.message(e), Toast.LENGTH_LONG).show()
            Logger.logError(e)
        }
    }

    /**
     * Used for sharing a bit of text.
     *
     * @param ctx A [Context].
     * @param chooserTitle The chooser title after this is shown.
     * @param subject The text used to fill the subject field.
     * @param text The actual text to share.
     */
    fun shareText(
        ctx: Context,
        chooserTitle: String,
        subject: String,
        text: String
    ) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.setType("text/plain")
        ctx.startActivity(Intent.createChooser(shareIntent, chooserTitle))
    }

    /**
     * Share the given [Uri].
     *
     * @param ctx A [Context].
     * @param uri The [Uri] of the file to share.
     * @param chooserTitle The title shown in the chooser.
     */
    fun shareUri(ctx: Context, uri: Uri, chooserTitle: String) {
        val mimeType = MimeTypes.mimeTypeOfUri(ctx, uri)

        shareStream(ctx, uri, chooserTitle, null, null, mimeType)
    }

    /**
     * Shares an extra stream.
     *
     * @param ctx A [Context].
     * @param uri The [Uri] to share.
     * @param chooserTitle The title to show in the chooser.
     * @param subject A subject extra for the Intent.
     * @param text An text extra for the Intent.
     * @param mimeType The mime-type of the file the [Uri] points to.
     */
    fun shareStream(
        ctx: Context,
        uri: Uri,
        chooserTitle: String?,
        subject: String?,
        text: String?,
        mimeType: String?
    ) {
        val shareIntent = Intent(Intent.ACTION_SEND)
            .apply {
                // The read grant is set on both the share intent and the chooser, so the app
                // picked in the chooser can read the stream.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = mimeType
                subject?.let {
                    putExtra(Intent.EXTRA_SUBJECT, it)
                }
                text?.let {
                    putExtra(Intent.EXTRA_TEXT, it)
                }
                // setDataAndType sets data and type together. The URI is carried both as data and
                // as EXTRA_STREAM.
                setDataAndType(uri, mimeType)
                putExtra(Intent.EXTRA_STREAM, uri)
            }

        try {
            val chooser = Intent.createChooser(shareIntent, chooserTitle)
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(chooser)
        } catch (enf: ActivityNotFoundException) {
            Toast.makeText(ctx, ErrorMessages.message(enf), Toast.LENGTH_SHORT).show()
            Logger.logError(enf)
        }
    }
}
