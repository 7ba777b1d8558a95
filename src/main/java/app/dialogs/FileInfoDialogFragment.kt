/*
 * Shows a dialog with a file's name and path, plus share, open or close buttons depending on what
 * the device can handle. On Android Q and later the name and relative path come from a MediaStore
 * query on the URI; otherwise both fall back to the URI path. Share copies the file into the app
 * cache directory on an IO coroutine unless it is already there, then shares a content URI built
 * for it. The "furi" argument is read in onCreate, which must run before onCreateDialog uses it.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import app.geo.ContentUriHelper
import app.geo.FileUtils
import app.geo.Logger
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.R.id as ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Support class to display information about a given file.
 */
class FileInfoDialogFragment : DialogFragment() {

    companion object;

    /**
     * toString joins the relative path and name with no separator in between, e.g. "Download/" and
     * "a.gpx" give "Download/a.gpx".
     */
    private class DisplayPath(val displayName: String, private val relPath: String) {
        override fun toString(): String {
            return relPath + displayName
        }
    }

    /**
     * Assigned only in onCreate when arguments exist; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uri: Uri

    /**
     * An optional file-system path that takes precedence over the URI path when sharing.
     */
    private var cPath: String? = null

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun queryDisplayName(uri: Uri): DisplayPath? {
        val context = requireContext()
        val cols = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        // use closes the cursor. The inner return exits queryDisplayName directly, and null
        // results when the cursor is null or empty.
        return context.contentResolver.query(uri, cols, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val displayName = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                val relPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
                return DisplayPath(displayName, relPath)
            }
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // A missing "furi" argument throws here rather than later.
            uri = args.getParcelable<Uri?>("furi") ?: throw IllegalStateException("no uri argument given !!")
            cPath = args.getString("cPath", null)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(activity)
        val dlgView = inflater.inflate(R.layout.fileInfoDialogLayout, null)

        var displayPath: DisplayPath? = null

        // The RELATIVE_PATH column is only available from Q onward, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            displayPath = queryDisplayName(uri)
        }

        // The MediaStore display name wins. The name taken from the URI path is only a fallback.
        var fileName: String? = FileUtils.nameFromPath(displayPath?.displayName)
        if (fileName == null) fileName = FileUtils.nameFromPath(uri.path)

        // If neither source yields a name, the name view keeps its layout text.
        if (fileName != null) {
            val tv = dlgView.findViewById<TextView>(ViewIds.fileNameText)
            tv.text = getString(R.string.fileNameFormat, fileName)
        }

        val pathTV = dlgView.findViewById<TextView>(ViewIds.pathText)
        if (displayPath != null) {
            pathTV.text = displayPath.toString()
        } else {
            pathTV.text = uri.path
        }
        builder.setView(dlgView)

        context?.let { c ->
            val path = cPath ?: uri.path
            var buttonCount = 0
            // buttonCount tracks share and open. A close button is added only when fewer than two
            // of them exist, e.g. share alone gives a count of 1, so close is added.
            if (path != null && ExportShareHelper.canShareFile(c, path)) {
                buttonCount++
                builder.setPositiveButton(R.string.shareLabel) { _, _ ->
                    val cacheDir = ContentUriHelper.cacheDir(c)
                    // This scope is not tied to the fragment, so copying and sharing continue
                    // after the dialog is gone.
                    CoroutineScope(Dispatchers.Main).launch {
                        val fileToOpen = withContext(Dispatchers.IO) {
                            var innerFile = File(path)

                            // If the copy throws, the error is logged and the original file is
                            // shared instead.
                            if (cacheDir != innerFile.parentFile) {
                                try {
                                    innerFile = FileUtils.copyInto(innerFile, cacheDir)
                                } catch (ioe: IOException) {
                                    Logger.log(ioe)
                                }
                            }

                            innerFile
                        }

                        // Runs back on the main dispatcher once the IO block returns.
                        ExportShareHelper.shareUri(
                            c,
                            ContentUriHelper.getUri(c, fileToOpen),
                            c.getString(R.string.shareLabel)
                        )
                    }

                }
            }

            // Opening uses the original URI, not cPath or the cached copy.
            if (ExportShareHelper.canViewFile(c, uri)) {
                buttonCount++
                builder.setNeutralButton(R.string.openButton) { _, _ ->
                    ExportShareHelper.openFile(c, uri)
                }
            }

            if (buttonCount < 2) builder.setNegativeButton(R.string.closeLabel) { _, _ -> dialog?.dismiss() }
        }

        return builder.create()
    }

}
