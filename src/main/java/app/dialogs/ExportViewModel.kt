/*
 * Runs the export dialog's work: it picks the file formats that fit the chosen kind of items,
 * writes those items to a file off the main thread, and then shows the result or an error on the
 * main thread. export branches on cacheExport. The cache path writes into an app directory chosen
 * by type and, on Android Q and later, also copies the file into Downloads through MediaStore. The
 * external path writes into ContentUriHelper's export directory and opens the file, or shares
 * plain text for waypoints. Callers set exportType, trackIds or cachedTracks, cacheExport and
 * format before calling export, and getTitle and getDescription read the same state.
 */
package app.dialogs

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordStringFormatter
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.ContentUriHelper
import app.geo.DialogHelper
import app.geo.ErrorMessages
import app.geo.Logger
import waypoints.RouteDatabase
import waypoints.MeasureManager
import waypoints.TrackDatabase
import model.Waypoint
import waypoints.WaypointRepository
import java.io.File

class ExportViewModel : ViewModel() {

    /**
     * Passed to whichever writer runs. In the external waypoint path, TEXT means no file is
     * written and the text is shared instead.
     */
    var format: ExportShareHelper.ExportFormat = ExportShareHelper.ExportFormat.GPX
    /**
     * Chooses between exportToCache and exportToExternal, and also changes availableFormats and
     * getDescription.
     */
    var cacheExport = false
    /** Kind of items to export: 0 waypoints, 2 tracks, 3 routes, 10 shapes, 11 a single shape. */
    var exportType = 0
    /** Ids of the items to export. */
    var trackIds: LongArray? = null
    /** When non-empty, used instead of querying the database. */
    val cachedTracks = ArrayList<Waypoint>()

    /**
     * Recomputed on every read from exportType and cacheExport. For example, type 0 with
     * cacheExport false gives the repository's formats plus TEXT, while types 1 or 4 to 9 give an
     * empty list.
     */
    val availableFormats: List<ExportShareHelper.ExportFormat>
        get() = when (exportType) {
            // TEXT is offered only for external export, because only that path turns TEXT into
            // shared text rather than a file.
            0 ->
                if (cacheExport) WaypointRepository.getExportFormats()
                else WaypointRepository.getExportFormats() + ExportShareHelper.ExportFormat.TEXT
            2, 3 -> listOf(
                ExportShareHelper.ExportFormat.GPX,
                ExportShareHelper.ExportFormat.KML,
                ExportShareHelper.ExportFormat.KMZ
            )
            10 -> listOf(
                ExportShareHelper.ExportFormat.JSON,
                ExportShareHelper.ExportFormat.KML
            )
            11 -> listOf(ExportShareHelper.ExportFormat.KML)
            else -> emptyList()
        }

    /**
     * Reads the current exportType, format and ids at call time, so they must be set before this
     * is called.
     */
    fun export(activity: FragmentActivity, exportName: String) {
        if (cacheExport) exportToCache(activity, exportName) else exportToExternal(activity, exportName)
    }

    /**
     * Writes into an app directory and then shows FileInfoDialogFragment. Any type other than 2, 3
     * and 10, including 11, writes into the waypoints directory.
     */
    private fun exportToCache(activity: FragmentActivity, exportName: String) {
        val ctx = activity.applicationContext
        val outputDir = when (exportType) {
            2 -> AppHelper.getTracksDir(ctx)
            3 -> AppHelper.getRoutesDir(ctx)
            10 -> AppHelper.getShapesDir(ctx)
            else -> AppHelper.getWaypointsDir(ctx)
        }

        // File work runs on IO inside withContext, and the code after it resumes on Main, where
        // dialogs and toasts can be shown.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val r = ExportResult()
                when (exportType) {
                    0 -> {
                        val tracks = getTracks(ctx)
                        // A null or empty list leaves the result empty, so nothing is shown at
                        // all.
                        if (!tracks.isNullOrEmpty()) {
                            try {
                                val file = WaypointRepository.getInstance(ctx)
                                    .writeExportFile(ctx, format, outputDir, exportName, tracks)
                                // MediaStore.Downloads exists only from API 29, so on older
                                // devices only the file is reported. If the copy throws, r.file
                                // stays null and the error is shown instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    r.uri = saveToDownloads(ctx, file)
                                }
                                r.file = file
                            } catch (e: Exception) {
                                Logger.logError(e)
                                r.error = e
                            }
                        }
                    }
                    else -> {
                        // If there is no exporter for the type, or trackIds is null, an empty
                        // result comes back and nothing is shown.
                        val exporter = getExporter(ctx, exportType) ?: return@withContext r
                        try {
                            val ids = trackIds ?: return@withContext r
                            val file = exporter.exportFile(ctx, format, outputDir, exportName, ids)
                            // A null file from the exporter is treated like no output: no dialog
                            // and no error.
                            if (file != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    r.uri = saveToDownloads(ctx, file)
                                }
                                r.file = file
                            }
                        } catch (e: Exception) {
                            Logger.logError(e)
                            r.error = e
                        }
                    }
                }
                r
            }

            val uri = result.uri
            val file = result.file
            val error = result.error
            // Branches are checked in order uri, then file, then error. On Q and later a
            // successful copy passes the content Uri as "furi" plus the cache path as "cPath". On
            // older devices, or when insert returned null, only a file Uri is passed.
            when {
                uri != null -> {
                    val dlg = FileInfoDialogFragment()
                    val bundle = Bundle()
                    bundle.putParcelable("furi", uri)
                    if (file != null) bundle.putString("cPath", file.absolutePath)
                    dlg.arguments = bundle
                    DialogHelper.showDialog(activity, dlg)
                }
                file != null -> {
                    val dlg = FileInfoDialogFragment()
                    val bundle = Bundle()
                    bundle.putParcelable("furi", Uri.fromFile(file))
                    dlg.arguments = bundle
                    DialogHelper.showDialog(activity, dlg)
                }
                error != null -> showError(ctx, error)
            }
        }
    }

    /**
     * Writes into the shared export directory and then opens the file with
     * ContentUriHelper.showFile, or shares text when the format is TEXT for waypoints.
     */
    private fun exportToExternal(activity: Activity, exportName: String) {
        val exportDir = ContentUriHelper.getExportDir(activity)
        val scope = CoroutineScope(Dispatchers.Main)

        when (exportType) {
            0 -> {
                scope.launch {
                    val result = withContext(Dispatchers.IO) {
                        val r = ExportResult()
                        val tracks = getTracks(activity)
                        if (!tracks.isNullOrEmpty()) {
                            val repository = WaypointRepository.getInstance(activity)
                            // TEXT builds a share string instead of a file, so r.message is set
                            // and r.file stays null.
                            when (format) {
                                ExportShareHelper.ExportFormat.TEXT -> {
                                    r.message = WaypointRepository.buildShareText(activity, tracks)
                                }
                                else -> {
                                    try {
                                        r.file = repository.writeExportFile(activity, format, exportDir, exportName, tracks)
                                    } catch (e: Exception) {
                                        Logger.logError(e)
                                        r.error = e
                                    }
                                }
                            }
                        }
                        r
                    }
                    val file = result.file
                    val message = result.message
                    val error = result.error
                    when {
                        file != null -> {
                            // The file name becomes the label. A blank name falls back to the
                            // waypoints string.
                            var desc = file.name.let { if (it.isBlank()) activity.getString(R.string.waypoints) else it.trim() }
                            ContentUriHelper.showFile(activity, file, null, desc)
                        }
                        message != null -> {
                            // The share title is the default export name and the waypoint label
                            // joined by ": ".
                            val shareName = CoordStringFormatter.format(activity.getString(R.string.defaultExportName), ": ", CoordStringFormatter.getString(activity, R.string.waypoint_text))
                            ExportShareHelper.shareText(activity, "", shareName, message)
                        }
                        error != null -> showError(activity, error)
                    }
                }
            }
            else -> {
                // Returns before launching anything when no exporter exists for the type, for
                // example type 0 or an unknown value.
                val exporter = getExporter(activity, exportType) ?: return
                scope.launch {
                    // Set inside the IO block and read after withContext returns. The catch
                    // returns null for the file, so an error and a file never both reach the UI.
                    var error: Exception? = null
                    val file = withContext(Dispatchers.IO) {
                        try {
                            // A null trackIds gives a null file, which shows nothing.
                            trackIds?.let { exporter.exportFile(activity, format, exportDir, exportName, it) }
                        } catch (e: Exception) {
                            Logger.logError(e)
                            error = e
                            null
                        }
                    }
                    error?.let { showError(activity, it) }
                    if (file != null) {
                        // A blank file name falls back to getDescription, unlike the waypoint
                        // branch, which uses the waypoints string.
                        var desc = file.name.let { if (it.isBlank()) getDescription(activity) else it.trim() }
                        ContentUriHelper.showFile(activity, file, null, desc)
                    }
                }
            }
        }
    }

    /**
     * Inserts a pending Downloads entry under a subfolder named after defaultExportName, copies
     * the whole file into it, then clears the pending flag. Returns null without writing if insert
     * gives no Uri. The file is read fully into memory.
     */
    private fun saveToDownloads(context: android.content.Context, file: File): Uri? {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.defaultExportName)
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // A pending entry is hidden from other apps until IS_PENDING is reset to 0 after the
            // write.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, cv)
        if (uri != null) {
            resolver.openFileDescriptor(uri, "w").use { pfd ->
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(file.readBytes())
            }
            // Cleared so the update changes only IS_PENDING and does not write the name and path
            // again.
            cv.clear()
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, cv, null, null)
        }
        return uri
    }

    /**
     * Types 10 and 11 share MeasureManager. Type 0 and unknown types give null, which is why
     * waypoints take their own branch in both export paths.
     */
    private fun getExporter(context: android.content.Context, type: Int): FileExporter? {
        return when (type) {
            2 -> TrackDatabase.getInstance(context)
            3 -> RouteDatabase.getInstance(context)
            10 -> MeasureManager.getInstance(context)
            11 -> MeasureManager.getInstance(context)
            else -> null
        }
    }

    /**
     * Non-empty cachedTracks take precedence over trackIds. Otherwise trackIds, which may be null,
     * is passed to the repository as it stands.
     */
    private fun getTracks(context: android.content.Context): List<Waypoint>? {
        return if (cachedTracks.isNotEmpty()) cachedTracks
        else WaypointRepository.getInstance(context).getWaypointsByIds(trackIds)
    }

    /**
     * Shows a short toast with the text ErrorMessages builds for the exception.
     */
    private fun showError(context: android.content.Context, e: Exception) {
        Toast.makeText(context, ErrorMessages.messageFor(e, context), Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs its database lookups on the calling thread. It falls back to the all_data string when
     * ids are null or a lookup returns null.
     */
    fun getTitle(ctx: android.content.Context): String {
        return when (exportType) {
            0 -> {
                val tracks = getTracks(ctx)
                if (tracks == null) return ctx.getString(R.string.all_data)
                ExportShareHelper.countLabel(ctx.getString(R.string.waypoints), ctx.getString(R.string.wp_s), tracks)
            }
            2 -> {
                val ids = trackIds ?: return ctx.getString(R.string.all_data)
                val tracks = TrackDatabase.getInstance(ctx).getItems(ids.toList()) ?: return ctx.getString(R.string.all_data)
                ExportShareHelper.countLabel(ctx.getString(R.string.tracks), ctx.getString(R.string.tp_s), tracks)
            }
            3 -> {
                val ids = trackIds ?: return ctx.getString(R.string.all_data)
                val tracks = RouteDatabase.getInstance(ctx).getRouteInfosByIds(*ids) ?: return ctx.getString(R.string.all_data)
                ExportShareHelper.countLabel(ctx.getString(R.string.routes), ctx.getString(R.string.rp_s), tracks)
            }
            10 -> {
                val ids = trackIds ?: return ctx.getString(R.string.all_data)
                val tracks = MeasureManager.getInstance(ctx).getShapesByIds(ids)
                // The shapes branch has no null fallback on its lookup result, unlike types 2, 3
                // and 11.
                ExportShareHelper.countLabel(ctx.getString(R.string.shapes), ctx.getString(R.string.sp_s), tracks)
            }
            11 -> {
                val ids = trackIds ?: return ctx.getString(R.string.all_data)
                val shape = MeasureManager.getInstance(ctx).getShape(ids.toList()) ?: return ctx.getString(R.string.all_data)
                // A single shape is wrapped in a one-element list so countLabel can be reused,
                // with the same string for both labels.
                ExportShareHelper.countLabel(ctx.getString(R.string.shape), ctx.getString(R.string.shape), listOf(shape))
            }
            else -> ctx.getString(R.string.all_data)
        }
    }

    /**
     * Picks the cache or external-storage template by cacheExport and fills in the type name, for
     * example "shapes" for type 10.
     */
    fun getDescription(ctx: android.content.Context): String {
        val typeName = when (exportType) {
            0 -> ctx.getString(R.string.waypoints)
            2 -> ctx.getString(R.string.tracks)
            3 -> ctx.getString(R.string.routes)
            10 -> ctx.getString(R.string.shapes)
            11 -> ctx.getString(R.string.shape)
            else -> ctx.getString(R.string.items)
        }
        return if (cacheExport) ctx.getString(R.string.export_app_cache_description_s, typeName)
        else ctx.getString(R.string.export_external_store_s, typeName)
    }

    /**
     * A mutable holder filled on the IO thread. Every field starts null, and readers check them in
     * a fixed priority order, so an empty holder means nothing is shown.
     */
    private class ExportResult(var file: File? = null) {
        var uri: Uri? = null
        var message: String? = null
        var error: Exception? = null
    }
}
