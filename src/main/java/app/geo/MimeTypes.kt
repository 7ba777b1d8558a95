/*
 * Maps file names, files and content URIs to MIME types by extension. The name is lowercased and a
 * leading dot is stripped, then Android's MimeTypeMap is asked, then a small fixed table.
 */
package app.geo

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.ArrayList
import java.util.Locale

object MimeTypes {

  /**
   * Determine the mime type of [uri].
   */
  fun mimeTypeOfUri(ctx: Context, uri: Uri): String? {
    return mimeTypeFromName(FileUtils.fileExtension(FileUtils.displayName(ctx, uri)))
  }

  fun mimeTypeOfFile(file: File): String? {
    return mimeTypeFromName(FileUtils.fileExtension(file.name))
  }

  fun mimeTypeFromName(fName: String?): String? {
    fName ?: return null
    // Lowercasing lets "PDF" match, and ".Gpx" becomes "gpx".
    var ext = fName.lowercase(Locale.ROOT)
    ext = if(ext.startsWith(".")) ext.substring(1) else ext
    val mty = lookupMimeType(ext)
    // An extension found neither in MimeTypeMap nor in the table yields text/plain, so this method
    // returns null only for a null name.
    return mty ?: "text/plain"
  }

  /**
   * Looks up MIME type by file-extension.
   *
   * @param fExt file-extension (without leading dot).
   * @return MIME type, or null if unknown.
   */
  fun lookupMimeType(fExt: String?): String? {
    var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fExt)
    if(mimeType == null) {
      // Fallback for extensions unknown to Android.
      when(fExt) {
        "xml" -> mimeType = "application/xml"
        "txt" -> mimeType = "text/plain"
        "csv" -> mimeType = "text/plain"
        "zip" -> mimeType = "application/zip"
        "gpx" -> mimeType = "application/gpx+xml"
        "kml" -> mimeType = "application/vnd.google-earth.kml+xml"
        "kmz" -> mimeType = "application/vnd.google-earth.kmz"
        "pdf" -> mimeType = "application/pdf"
        "jpeg", "jpg" -> mimeType = "image/jpeg"
      }
    }
    return mimeType
  }

  /**
   * Unknown extensions are skipped here rather than mapped to text/plain. The method returns null
   * instead of an empty array when none resolve.
   */
  fun mimeTypesFor(fExts: Array<String>): Array<String>? {
    val mimeTypes = ArrayList<String>()
    fExts.forEach { ext ->
      lookupMimeType(FileUtils.normalizeExtension(ext))?.let {
        mimeTypes.add(it)
      }
    }
    return if(mimeTypes.isEmpty()) null else mimeTypes.toTypedArray()
  }

}
