package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.annotation.RequiresApi

/**
 * Whether the system's battery optimization applies to this app, and the settings screen where the
 * user can exempt it.
 */
object BatteryOptimizationHelper {

    /**
     * Always false below API 23, where there is no battery optimization.
     */
    @JvmStatic
    fun isBatteryOptimized(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 23) return false
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    @RequiresApi(23)
    @JvmStatic
    fun openBatteryOptimizationSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }
}
