package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MapFeature
import com.miberen.mapapp.RestoreActivity
import com.miberen.mapapp.ServiceLocator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R
import app.geo.ContentUriHelper
import util.MapFormatHelper
import app.geo.FileUtils
import app.geo.Logger
import app.geo.NetworkChecker

/**
 * An activity that may be started from other apps and tries to find the right activity to
 * start/forward to.
 */
class ImportSwitchActivity : AppCompatActivity() {

    companion object

    private var startFromApp = false

    private enum class ImportTarget {
        Map,
        GeoItems,
        Shapes,
        BackupFile
    }

    /**
     * Launch the import job that runs the detection of the file type in the background.
     */
    private fun launchImport(uri: Uri) {
        val ctx = applicationContext

        CoroutineScope(Dispatchers.Main).launch {
            var fileInfo: FileUtils.FileInfo? = null

            // Extension checks run before content sniffing, so FileTypeDetector only reads files
            // whose extension is none of gpx, kml, kmz, atlbackup or geojson. A missing extension or an
            // unreadable file info falls back to GeoItems.
            val target = withContext(Dispatchers.IO) {
                fileInfo = FileUtils.getFileInfo(ctx, uri)
                val info = fileInfo
                if (info != null) {
                    val ext = FileUtils.fileExtension(info.name)

                    when {
                        ext == null -> ImportTarget.GeoItems
                        ext.equals("gpx", true) -> ImportTarget.GeoItems
                        ext.equals("kml", true) -> ImportTarget.GeoItems
                        ext.equals("kmz", true) -> ImportTarget.GeoItems
                        ext.equals("atlbackup", true) -> ImportTarget.BackupFile
                        ext.equals("geojson", true) -> ImportTarget.Shapes
                        MapFormatHelper.detectFormat(ctx, uri) != MapFormatHelper.MapFormat.UNKNOWN -> ImportTarget.Map
                        else -> ImportTarget.GeoItems
                    }
                } else ImportTarget.GeoItems
            }

            val info = fileInfo

            // If we have a file not started within the app, copy the file to the app cache dir first
            val cachedFile = if (info != null && !startFromApp) {
                withContext(Dispatchers.IO) {
                    var result: File? = null
                    val cacheDir = AppHelper.getInternalCacheDir(ctx)
                    val cachedFile = File(cacheDir, File(info.name).name)
                    try {
                        // The copy is made only when the target resolves directly inside the cache
                        // dir. A name of ".." resolves to the cache dir's parent, fails this check
                        // and leaves result null.
                        if (cachedFile.canonicalFile.parentFile == cachedFile.parentFile?.canonicalFile) {
                            contentResolver.openInputStream(uri)?.also { iStream ->
                                FileUtils.copyStreamToFile(iStream, cachedFile)
                                result = cachedFile
                            }
                        }
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                    result
                }
            } else null

            withContext(Dispatchers.Main) {
                val intent = when (target) {
                    ImportTarget.GeoItems -> Intent(ctx, ImportGeoDataActivity::class.java)
                    ImportTarget.Shapes -> Intent(ctx, ImportShapesActivity::class.java)
                    ImportTarget.BackupFile -> Intent(ctx, RestoreActivity::class.java).apply {
                        // Restore always receives the external uri here, even when the intent data
                        // points to the cached copy.
                        putExtra("backup_file_uri", uri) // pass the external uri
                    }

                    else -> Intent(ctx, AddMapAssistantActivity::class.java)
                }
                // The cached copy is handed on as a content uri. Without a copy the incoming uri
                // is passed through.
                val intentUri = cachedFile?.run { ContentUriHelper.getUri(ctx, this) } ?: uri
                intent.data = intentUri
                startActivity(intent)
                // This activity only forwards, so it is closed once the target activity has
                // started.
                finish()
            }
        }
    }

    private fun reportError(msg: String) {
        // The toast depends on NetworkChecker.isOnline. The message is logged in every case.
        if (NetworkChecker.isOnline(this)) Toast.makeText(this, R.string.importFailed, Toast.LENGTH_LONG).show()
        Logger.log(msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.importSwitch)

        // Without an intent the activity stays open and nothing is imported.
        val intent = intent ?: return

        // This must be set before initialization starts, because launchImport reads it later from
        // the callback.
        startFromApp = intent.getBooleanExtra("start_from_app", false)

        val uri = intent.data
        if (uri == null) {
            reportError("Uri is null !!")
            return
        }

        ServiceLocator.getInstance(this).createDownloader(application).initialize(application, object : MapFeature.ResultCallback {
            override fun onResult(result: MapFeature.Result) {
                // Import starts only if initialization reported no error, the activity is not
                // finishing and NetworkChecker.isAlive is true. Every other case is reported
                // as an error.
                if ((result.state != MapFeature.Result.State.ERROR) && !isFinishing && NetworkChecker.isAlive(this@ImportSwitchActivity)) {
                    launchImport(uri)
                } else reportError("init had error")
            }
        })
    }
}
