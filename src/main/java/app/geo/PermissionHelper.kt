package app.geo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.dialogs.PermissionRationaleDialog
import com.miberen.mapapp.R

/**
 * Helper for permission checks and request.
 */
object PermissionHelper {

    /**
     * Evaluated once, when the object is first initialised; runtime permissions start at API 23
     * (M).
     */
    private val runtimeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * @param permission the permission to get the title res id for.
     * @return The res id.
     */
    fun getTitleResId(permission: String): Int {
        // Returns -1 for any unlisted permission, and callers must check for it before using the
        // result as a resource id. Fine and coarse location share the same text.
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> R.string.notifications
            Manifest.permission.READ_EXTERNAL_STORAGE -> R.string.ext_stg_read_storage
            Manifest.permission.ACCESS_FINE_LOCATION -> R.string.loc_gps_permission
            Manifest.permission.ACCESS_COARSE_LOCATION -> R.string.loc_gps_permission
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> R.string.background_loc
            else -> -1
        }
    }

    /**
     * @param permission the permission to get the message res id for.
     * @return The res id.
     */
    fun getMessageResId(permission: String): Int {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> R.string.notifications_rationale
            Manifest.permission.READ_EXTERNAL_STORAGE -> R.string.ext_stg_read_storage_rationale
            Manifest.permission.ACCESS_FINE_LOCATION -> R.string.loc_gps_permission_rationale
            Manifest.permission.ACCESS_COARSE_LOCATION -> R.string.loc_gps_permission_rationale
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> R.string.background_loc_rationale
            else -> -1
        }
    }

    /**
     * @return True if this Android supports runtime permissions, otherwise false.
     */
    val isRuntimeSupported: Boolean
        get() = runtimeSupported

    /**
     * Relies on permissions and grantResults being parallel arrays. The first match decides, and a
     * permission that is absent counts as not granted.
     */
    fun isGranted(searchedPermission: String, permissions: Array<String>, grantResults: IntArray): Boolean {
        for (i in permissions.indices) {
            if (permissions[i] == searchedPermission) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }
        return false
    }

    fun openAppSettings(ctx: Context) {
        try {
            val i = Intent()
            i.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            // The target package is taken from a string resource, not from ctx.packageName.
            i.setData(Uri.fromParts("package", ctx.getString(R.string.module_app_id), null))
            // NEW_TASK is required when ctx is not an Activity context.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(i)
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(ctx, R.string.err_activity_no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    fun requestPermission(activity: FragmentActivity, permission: String, requestCode: Int) {
        // When a rationale is due, no request is made here. The dialog only receives the
        // permission and the request code under "permission" and "reqCode".
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            val df = PermissionRationaleDialog()
            val args = Bundle()
            args.putString("permission", permission)
            args.putInt("reqCode", requestCode)
            df.arguments = args

            DialogHelper.showDialog(activity, df)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }
    }

    /**
     * The photo and storage permissions only help while the external storage is mounted: else a
     * message is shown and false returned.
     */
    fun checkPrerequisites(activity: Activity): Boolean {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Toast.makeText(activity, R.string.noSdCardFound, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Runtime permissions need checking only where the system has them ([isRuntimeSupported]).
     */
    fun isRuntimePermissionCheckNeeded(): Boolean = runtimeSupported

    /**
     * Once background location is denied, it can only be granted in the app's system settings,
     * which this opens.
     */
    fun onBackgroundLocationDenied(ctx: Context) = openAppSettings(ctx)
}
