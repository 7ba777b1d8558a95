/*
 * Copies the content behind a Uri into a file of the same name inside a given directory, showing
 * the source name, size, destination, copy progress and, when the cache root has under 1 GiB free,
 * the free space. create packs the Uri and directory path into the arguments, onCreate reads them
 * back, and onCreateView binds the views, checks free space, resolves the file info, confirms the
 * destination stays inside the directory and starts the copy. The copy runs on an IO scope kept in
 * copyScope, which onDestroyView cancels, and every view update switches to the main thread. When
 * the copy ends, a check mark appears if the sizes match, and a second later the activity is told
 * through CopyListener and the dialog is dismissed.
 */
package app.dialogs

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.R
import androidx.fragment.app.DialogFragment
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.ErrorMessages
import app.geo.FileUtils
import app.geo.Logger
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R.layout as MapAppResourceIds
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.R.id as ViewIds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import kotlin.math.roundToInt

class CopyFileDialog : DialogFragment() {

    /**
     * Implemented by the host activity; onFinished is called on the main thread about one second
     * after a copy completes.
     */
    interface CopyListener {
        fun onFinished()
    }

    companion object FACTORY {
        /**
         * The keys "inUri" and "outDir" must match the ones read in onCreate, because the
         * framework recreates the dialog from these arguments.
         */
        fun create(uri: Uri, outDir: File): CopyFileDialog {
            val d = CopyFileDialog()
            val args = Bundle()
            args.putParcelable("inUri", uri)
            args.putString("outDir", outDir.absolutePath)
            d.arguments = args
            return d
        }
    }


    /**
     * Stays null when the arguments lack a Uri, and then onCreateView starts no copy.
     */
    private var inputUri: Uri? = null
    private var outputDir: File? = null

    private lateinit var tvInput: TextView
    private lateinit var tvOutput: TextView
    private lateinit var tvFileSize: TextView
    private lateinit var containerFreeSpace: View
    private lateinit var tvFreeSpace: TextView
    private lateinit var checkView: View

    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView

    private lateinit var cacheRoot: File
    private val percentFormat = NumberFormat.getPercentInstance()
    /**
     * Set only when the cache root had under 1 GiB free at view creation; otherwise
     * updateFreeSpace returns at once.
     */
    private var lowSpace = false
    /**
     * Kept so that onDestroyView can cancel a copy that is still running.
     */
    private var copyScope: CoroutineScope? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            R.style.Theme_AppCompat_DayNight_Dialog_MinWidth
        )

        arguments?.let {
            inputUri = it.getParcelable("inUri")
            it.getString("outDir")?.let { outDirStr ->
                outputDir = File(outDirStr)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(MapAppResourceIds.dialogCopyFile, container, false)

        tvInput = root.findViewById(ViewIds.tvInput)
        tvOutput = root.findViewById(ViewIds.tvOutput)
        tvFileSize = root.findViewById(ViewIds.tvFileSize)
        containerFreeSpace = root.findViewById(ViewIds.containerFreeSpace)
        tvFreeSpace = root.findViewById(ViewIds.tvFreeSpace)
        checkView = root.findViewById(ViewIds.checkView)

        progressBar = root.findViewById(ViewIds.progressBar)
        tvProgress = root.findViewById(ViewIds.tvProgress)

        val ctx = requireContext()

        cacheRoot = AppHelper.getCacheRootDir(ctx)
        try {
            // For example, 512 MiB free sets lowSpace and leaves the container visible, and the
            // first progress update fills in its text.
            val fs = FileUtils.getFreeSpace(cacheRoot)
            // free space is only shown while it stays below 1 GiB
            if (fs < 1024L * 1024L * 1024L) {
                lowSpace = true
            } else {
                containerFreeSpace.visibility = View.GONE
            }
        } catch (iae: IllegalArgumentException) {
            tvFreeSpace.text = ErrorMessages.getMessage(iae, ctx)
            Logger.logError(iae)
        }

        val input = inputUri
        if (input != null) {
            // A null file info leaves the views unfilled and starts no copy.
            FileUtils.getFileInfo(ctx, input)?.let { fInfo ->
                tvInput.text = fInfo.name
                tvFileSize.text = DistanceUnits.formatSize(ctx, fInfo.size)

                outputDir?.let { outDir ->
                    File(outDir, fInfo.name).takeIf { isWithinDir(outDir, it) }?.also { outFile ->
                        tvOutput.text = outFile.absolutePath
                        startCopy(ctx, input, outFile, fInfo.size)
                    }
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        // The copy loop switches context for every chunk, so it stops at the next switch and does
        // not touch views after they are gone.
        copyScope?.cancel()
        copyScope = null
        super.onDestroyView()
    }

    private fun isWithinDir(dir: File, file: File): Boolean {
        // Appending the separator stops "/data/out" from matching "/data/outer/f". Trimming first
        // keeps a root dir "/" from becoming "//". Canonical paths resolve ".." and symlinks
        // before the comparison.
        val basePath = dir.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        return file.canonicalFile.path.startsWith(basePath)
    }

    private fun startCopy(context: Context, inputUri: Uri, outputFile: File, total: Long) {
        // 8 KiB, which also sets the BufferedInputStream size.
        val buffer = ByteArray(8 * 1024)
        // Starting at -1 makes the first chunk always pass the 250 ms check.
        var lastUpdated = -1L
        var totalLength = 0L
        // Exceptions thrown during the copy reach this handler and are logged instead of
        // propagating.
        val mainScope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            if (e is Exception) Logger.logError(e)
        })
        copyScope = mainScope
        mainScope.launch {
            // use closes both streams even when a read or write throws.
            FileOutputStream(outputFile).use { output ->
                BufferedInputStream(context.contentResolver.openInputStream(inputUri), buffer.size).use { input ->
                    var len = input.read(buffer)
                    while (len != -1) {
                        Logger.i("len: $len")
                        output.write(buffer, 0, len)
                        totalLength += len

                        // progress is refreshed at most every 250 ms
                        withContext(Dispatchers.Main) {
                            val now = System.currentTimeMillis()
                            if (now - lastUpdated > 250) {
                                setProgress(context, totalLength, total)
                                lastUpdated = now
                            }
                        }

                        len = input.read(buffer)
                    }

                    // This final update runs regardless of the 250 ms limit, so the bar ends at
                    // the full amount.
                    withContext(Dispatchers.Main) {
                        setProgress(context, totalLength, total)
                        Toast.makeText(context, StringIds.copyFinished, Toast.LENGTH_SHORT).show()
                    }

                    // The source info is queried again, and the check mark appears only when the
                    // output length equals the reported size.
                    FileUtils.getFileInfo(context, inputUri)?.let { iFInfo ->
                        if (outputFile.exists() && iFInfo.size == outputFile.length()) {
                            withContext(Dispatchers.Main) {
                                checkView.visibility = View.VISIBLE
                            }
                        }
                    }

                    // Not part of copyScope, so cancelling in onDestroyView does not stop the
                    // callback or the dismiss.
                    GlobalScope.launch {
                        delay(1000L)
                        (activity as? CopyListener)?.let {
                            withContext(Dispatchers.Main) {
                                it.onFinished()
                            }
                        }

                        dialog?.dismiss()
                    }
                }
            }
        }
    }

    private fun setProgress(context: Context, copied: Long, total: Long) {
        // A total of zero or less counts as complete. For example, 3 MiB copied of 12 MiB gives
        // 0.25, so the bar shows 25 and the text shows the locale's "25%".
        val d = if (total > 0L) copied.toDouble() / total else 1.0
        progressBar.progress = (100.0 * d).roundToInt()
        tvProgress.text = percentFormat.format(d)

        // The free space is refreshed with each progress update, since the copy itself consumes
        // that space.
        updateFreeSpace(context)
    }

    private fun updateFreeSpace(context: Context) {
        if (!lowSpace) return

        try {
            val fs = FileUtils.getFreeSpace(cacheRoot)
            tvFreeSpace.text = DistanceFormatter.format(DistanceUnits.toDistance(fs), context)
        } catch (e: Exception) {
            tvFreeSpace.text = ErrorMessages.getMessage(e, context)
            Logger.logError(e)
        }
    }
}
