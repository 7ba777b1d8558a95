/*
 * Launches a file pick and turns the result into a File, either directly or by copying a picked
 * document into a target directory. start stores the request code, options and output directory,
 * and may first ask for storage read permission on API 23 to 28. It then opens either the system
 * document picker (API 29 and up, unless the file browser is requested) or FileBrowseActivity.
 * onRequestPermissionsResult restarts start with the stored state once permission is granted, and
 * onActivityResult must get the same request code to deliver a PickResult through its callback.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilePicker {

    /**
     * Shared between start and both result callbacks; a result is only handled when its code
     * equals the one stored here.
     */
    private var requestCode: Int = 0
    private var options: PickOptions? = null
    private var outputFile: File? = null

    /** Set when a picked content URI is to be copied into [outputFile]. */
    private var hasTargetFile = false

    /**
     * Result of a pick: the picked file or the exception that occurred.
     */
    class PickResult(val file: File? = null, private val exception: Exception? = null)

    class PickOptions {
        var useFileBrowser: Boolean = false
        var startDir: String? = null
        var title: String? = null
        var extensions: Array<String>? = null
        var hintText: String? = null
    }

    /**
     * Writes the stream to a file named targetName inside outputFile on the IO dispatcher; any
     * failure is logged and returned as a PickResult carrying the exception instead of being
     * thrown.
     */
    private suspend fun copyStream(inputStream: InputStream, targetName: String): PickResult = withContext(Dispatchers.IO) {
        try {
            val outFile = File(outputFile, targetName)
            FileUtils.copyStreamToFile(inputStream, outFile)
            return@withContext PickResult(outFile)
        } catch (e: Exception) {
            Logger.error(e)
            return@withContext PickResult(exception = e)
        }
    }

    fun start(activity: Activity, requestCode: Int, options: PickOptions? = null, outputFile: File? = null) {
        val appCtx = activity.applicationContext

        this.outputFile = outputFile
        this.requestCode = requestCode
        this.options = options

        // The runtime storage permission is only checked on API 23 to 28; when it is missing, the
        // request reuses requestCode and start returns, so picking resumes from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(appCtx, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                return
            }
        }

        if (options?.useFileBrowser != true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the document-picker path sets this; a content URI is copied into outputFile
            // only when one was given.
            hasTargetFile = outputFile != null

            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                activity.startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                Logger.error(e)
                Toast.makeText(activity, "No file explorer installed", Toast.LENGTH_SHORT).show()
            }
        } else {
            // for Android < Build.VERSION_CODES.Q || options.useFileBrowser
            val browseFilesIntent =  Intent(appCtx, FileBrowseActivity::class.java).apply {
                action = "de.miberen.tilemapview.util.PICK_FILE"

                options?.also {
                    // Without a start directory, the browser opens at the app's external files
                    // directory.
                    putExtra("start.dir", it.startDir ?: appCtx.getExternalFilesDir(null))

                    it.title?.also { txt ->
                        putExtra("com.miberen.filebrowser.TITLETEXT", txt)
                    }

                    it.extensions?.also { exts ->
                        putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", exts)
                        putExtra("de.miberen.tilemapview.util.HINTTEXT", StringUtil.join(exts))
                    }
                }
            }

            activity.startActivityForResult(browseFilesIntent, requestCode)
        }
    }

    /**
     * Pass the Activity's onActivityResult() parameters along.
     */
    fun onActivityResult(ctx: Context, requestCode: Int, resultCode: Int, data: Intent?, cb: (result: PickResult?) -> Unit) {

        // Cancelled picks and missing data report null to the callback.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return cb.invoke(null)
        }

        // For any other request code the callback is not invoked at all.
        if (requestCode == this.requestCode) {
            val returnUri = data.data ?: return cb.invoke(null)

            // Without a target directory the URI is turned into a File directly and no copy is
            // made.
            if (!hasTargetFile) {
                val f = FileUtils.fileFromUri(returnUri)
                return cb.invoke(PickResult(f))
            }

            // Keeps only the last path segment of the display name and rejects empty, "." and
            // "..", so the copy stays inside outputFile; for example "docs/track.gpx" becomes
            // "track.gpx", while ".." ends with a null result.
            val name = FileUtils.displayName(ctx, returnUri)?.substringAfterLast('/')?.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: return cb.invoke(null)
            Toast.makeText(ctx, name, Toast.LENGTH_SHORT).show()
            val scope = CoroutineScope(Dispatchers.Main)
            // The stream is opened on the calling thread; a null stream ends with a null result
            // before any coroutine starts.
            val inputStream = ctx.contentResolver.openInputStream(returnUri) ?: return cb.invoke(null)

            scope.launch {
                val result = copyStream(inputStream, name)
                // The copy runs on IO inside copyStream, and the callback is switched back to the
                // main thread.
                withContext(Dispatchers.Main) {
                    cb.invoke(result)
                }
            }
        }
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Only the first grant result is checked, matching the single permission requested in
        // start.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == this.requestCode) {
                start(activity, this.requestCode, options, outputFile)
            }
        }
    }

    companion object {

        /**
         * Returns `true` if the Android API to open a document (API 24 and up)
         * could be started.
         */
        fun startOpenDocument(activity: Activity, requestCode: Int, mimeType: String = "*/*", title: String? = null): Boolean {
            // Below API 24 nothing is started and false is returned; otherwise the title is both
            // passed as EXTRA_TITLE and shown as a long toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false
            }

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                if (title != null) {
                    putExtra(Intent.EXTRA_TITLE, title)
                }
            }

            activity.startActivityForResult(intent, requestCode)
            if (title != null) {
                Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
            }
            return true
        }
    }
}
