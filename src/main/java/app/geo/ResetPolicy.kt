package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The system's permission auto-reset for apps not used for a while (Android 11+): it would take
 * the location permission away from a long recording.
 */
object ResetPolicy {

    /** Whether the system has the auto-reset and its per-app settings screen. */
    @JvmStatic
    fun isSupported(ctx: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /** Whether the permissions of this app may still be reset automatically. */
    @JvmStatic
    fun isResetNeeded(ctx: Context) =
        isSupported(ctx) && !ctx.packageManager.isAutoRevokeWhitelisted

    /**
     * Opens the screen where the user switches the auto-reset off for this app; without it the
     * app's settings.
     */
    @JvmStatic
    fun reset(act: Activity) {
        val uri = Uri.fromParts("package", act.packageName, null)
        val action = if (isSupported(act)) Intent.ACTION_AUTO_REVOKE_PERMISSIONS
        else Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        act.startActivity(Intent(action, uri))
    }
}
