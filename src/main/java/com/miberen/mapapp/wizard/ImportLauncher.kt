package com.miberen.mapapp.wizard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import app.geo.ErrorMessages
import app.geo.MimeTypes
import app.geo.StringUtil

/**
 * Shared logic for launching import file pickers.
 */
object ImportLauncher {

    /**
     * These three request codes must stay distinct, because handlePermissionResult and
     * handleActivityResult dispatch on them.
     */
    private const val STORAGE_PERMISSIONS_REQUEST_CODE = 34587
    private const val SELECT_FILE_REQUEST_CODE = 9845
    private const val SELECT_DOCUMENT_REQUEST_CODE = 9846
    private const val PREF_KEY_LAST_IMPORT_DIR = "last_import_dir"

    /**
     * Whether to use the Storage Access Framework document picker (API 24+) instead of the legacy FileBrowseActivity.
     */
    private val useDocumentPicker: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /**
     * Shows an appropriate message and returns false if the app is not ready for importing.
     */
    fun checkStorageReady(activity: FragmentActivity): Boolean {
        // When unlicensed, the default message is shown and the import stops before any permission
        // request.
        if (!AppHelper.isLicensed(activity.application)) {
            AppHelper.showDefaultMessage(activity)
            return false
        }
        return true
    }

    /**
     * Request READ_EXTERNAL_STORAGE if needed.
     * Returns true if the permission request was issued (caller should wait), false if already granted.
     */
    private fun requestReadPermission(activity: FragmentActivity): Boolean {
        // Below API 23 the permission is granted at install time, so no request is made and false
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer arrives through handlePermissionResult, which opens the picker then.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSIONS_REQUEST_CODE)
                return true
            }
        }
        return false
    }

    private fun buildMimeTypes(extensions: Array<String>): List<String> {
        val mimeTypes = mutableListOf<String>()
        MimeTypes.mimeTypesFor(extensions)?.let { mimeTypes.addAll(it) }
        // These generic types are always appended. If mimeTypesFor returns null, the list still
        // holds these three.
        mimeTypes.add("application/xml")
        mimeTypes.add("text/plain")
        mimeTypes.add("text/xml")
        return mimeTypes
    }

    /**
     * Start the document picker or legacy file browser.
     * If [launcher] is provided, the document picker uses the activity result API; otherwise [Activity.startActivityForResult].
     */
    private fun startDocumentPicker(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        if (useDocumentPicker) {
            launchSafPicker(activity, launcher, null)
        } else {
            // The legacy browser is filtered by map file extensions whatever the caller wanted to
            // import.
            openFileBrowser(activity, ImportGeoDataActivity.mapFileExtensions())
        }
    }

    /**
     * Full file import flow: check readiness and permissions, then open the picker.
     *
     * @param activity The calling activity
     * @param extensions File extensions to filter by
     * @param launcher Optional activity result launcher. When null, falls back to startActivityForResult.
     */
    private fun pickFiles(
        activity: FragmentActivity,
        extensions: Array<String>,
        launcher: ActivityResultLauncher<Intent>?
    ) {
        if (!checkStorageReady(activity)) return
        // If a request was issued, the picker is opened later by handlePermissionResult, without
        // these extensions or this launcher.
        if (requestReadPermission(activity)) return

        if (useDocumentPicker) {
            launchSafPicker(activity, launcher, buildMimeTypes(extensions))
        } else {
            openFileBrowser(activity, extensions)
        }
    }

    /**
     * Handle the permission request result.
     * If this is a storage permission result, it starts the document picker and returns true.
     *
     * @return true if the storage permission was handled, false otherwise
     */
    fun handlePermissionResult(activity: FragmentActivity, requestCode: Int): Boolean {
        if (requestCode == STORAGE_PERMISSIONS_REQUEST_CODE) {
            // A storage result opens the picker whether the permission was granted or denied. With
            // a null launcher, the SAF result comes back under SELECT_DOCUMENT_REQUEST_CODE.
            startDocumentPicker(activity, null)
            return true
        }
        return false
    }

    /**
     * Import everything: check readiness and permissions, then open the document picker.
     *
     * @param activity The calling activity
     */
    fun startImport(activity: FragmentActivity) {
        if (!checkStorageReady(activity)) return
        if (requestReadPermission(activity)) return
        startDocumentPicker(activity, null)
    }

    /**
     * Import geo data items.
     *
     * @param launcher Optional activity result launcher. When null, falls back to startActivityForResult.
     */
    fun importGeoItems(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        pickFiles(activity, ImportGeoDataActivity.geoDataExtensions(), launcher)
    }

    /**
     * Import shape files.
     *
     * @param launcher Optional activity result launcher. When null, falls back to startActivityForResult.
     */
    fun importShapeFiles(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        pickFiles(activity, ImportGeoDataActivity.shapeFileExtensions(), launcher)
    }

    /**
     * Import map files.
     *
     * @param launcher Optional activity result launcher. When null, falls back to startActivityForResult.
     */
    fun importMapFiles(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        pickFiles(activity, ImportGeoDataActivity.mapFileExtensions(), launcher)
    }

    /**
     * Handle the activity result from a file picker.
     * If this is a file-picker result, it starts the ImportSwitchActivity and returns true.
     *
     * @return true if the result was a file selection and was handled, false otherwise
     */
    fun handleActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Cancelled or empty results are not consumed, so the caller may handle them.
        if (resultCode != Activity.RESULT_OK || data == null) return false

        when (requestCode) {
            // Legacy FileBrowseActivity result
            SELECT_FILE_REQUEST_CODE -> {
                val selPath = data.data!!.path!!
                activity.getPreferences(Context.MODE_PRIVATE).edit().apply {
                    // The parent directory of the chosen file becomes the start directory of the
                    // next legacy browse.
                    putString(PREF_KEY_LAST_IMPORT_DIR, File(selPath).parent)
                    apply()
                }
                startImportActivity(activity, data.data)
                return true
            }
            // SAF document picker result
            SELECT_DOCUMENT_REQUEST_CODE -> {
                startImportActivity(activity, data.data)
                return true
            }
        }

        return false
    }

    private fun startImportActivity(activity: FragmentActivity, uri: Uri?) {
        val intent = Intent(activity, ImportSwitchActivity::class.java)
        intent.data = uri
        // This flag makes ImportSwitchActivity skip copying the file into its cache.
        intent.putExtra("start_from_app", true)
        activity.startActivity(intent)
    }

    private fun openFileBrowser(
        activity: FragmentActivity,
        extensions: Array<String>
    ) {
        // With no remembered directory, browsing starts at the parent of the external storage
        // directory.
        val startDir = activity.getPreferences(Context.MODE_PRIVATE).getString(
            PREF_KEY_LAST_IMPORT_DIR,
            Environment.getExternalStorageDirectory().parent
        )

        val intent = Intent(activity, FileBrowseActivity::class.java)
        intent.action = "de.miberen.tilemapview.util.PICK_FILE"
        intent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", extensions)
        intent.putExtra("start.dir", startDir)
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", StringUtil.join(extensions))
        activity.startActivityForResult(intent, SELECT_FILE_REQUEST_CODE)
    }

    private fun launchSafPicker(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>?,
        mimeTypes: List<String>?
    ) {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any document type can be chosen. ImportSwitchActivity later picks the target
                // from the name and content.
                type = "*/*"
            }
            // With a launcher, the result goes to the launcher's callback and never reaches
            // handleActivityResult.
            if (launcher != null) {
                launcher.launch(intent)
            } else {
                activity.startActivityForResult(intent, SELECT_DOCUMENT_REQUEST_CODE)
            }
        } catch (e: Exception) {
            // A failure to start the picker, such as no app handling ACTION_OPEN_DOCUMENT, is only
            // shown as a toast.
            Toast.makeText(activity, ErrorMessages.getMessage(e), Toast.LENGTH_LONG).show()
        }
    }
}
