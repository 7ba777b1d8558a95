package app.geo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.miberen.mapapp.R

/**
 * Helper class to manage app theme
 */
object ThemeHelper {

    /**
     * Check if the device is in tablet mode
     * @param ctx Context to use
     */
    fun isTabletMode(ctx: Context): Boolean {
        return ctx.resources.getBoolean(R.bool.isTablet)
    }

    /**
     * Check if the device is in night mode
     * @param ctx Context to use
     */
    fun isNightModeActive(ctx: Context): Boolean {
        // Only the night bits of uiMode are compared, because the other bits hold the UI mode
        // type.
        val mask = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mask == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Handle the theme preference
     */
    fun applyThemePreference(prefs: SharedPreferences) {
        // A missing key, a stored null and any unrecognised value all end up following the system
        // setting.
        val key = prefs.getString("app_theme", "follow_system") ?: "follow_system"
        when (key) {
            "day" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "night" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }
}
