/*
 * Provides screen helpers for orientation locking, size class, shortest side, density scale and
 * keyboard hiding. The shortest side and the density scale are computed on the first call and
 * cached in this object's fields, so later calls ignore the passed context. The density scale is
 * built from the shortest side.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.miberen.mapapp.R
import kotlin.math.min

/**
 * Helper class to get information about screen/display.
 */
object ScreenHelper {

    /**
     * Shortest screen side in pixels; zero means not yet measured, so a measured zero would be
     * measured again on each call.
     */
    private var screenMinSize = 0
    private var density = 0f

    // keeps an explicitly requested orientation, otherwise locks to the current one
    @Suppress("DEPRECATION")
    private fun applyAdaptiveOrientation(activity: Activity) {
        // Only requests that leave the choice open are replaced by the orientation now shown, e.g.
        // an unspecified request on a landscape screen becomes SCREEN_ORIENTATION_LANDSCAPE.
        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ||
            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND ||
            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER
        ) {
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                Configuration.ORIENTATION_SQUARE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        } else {
            activity.requestedOrientation = activity.requestedOrientation
        }
    }

    private fun resetOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Get the screen size class:
     * 1 = small; 2 = normal; 3 = large; 4 = xlarge
     */
    fun getScreenSizeClass(ctx: Context): Int {
        // Only the size bits of screenLayout are compared, so other layout flags cannot break the
        // match.
        return when (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> 1
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> 2
            Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
            else -> -1 //Undefined
        }
    }

    /**
     * Get the shortest side of the screen in pixels.
     */
    fun getShortestSidePx(ctx: Context): Int {
        // Before API level R the default display size is read; from R on the current window bounds
        // are used. Either way the smaller side is kept, so a 1080 by 2340 screen gives 1080 in
        // both orientations.
        return screenMinSize.takeIf { it != 0 } ?: (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val disp = wm.defaultDisplay
            val size = Point()
            disp.getSize(size)
            min(size.x, size.y)
        } else {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val curMetrics = wm.currentWindowMetrics
            val bounds = curMetrics.bounds

            min(bounds.width(), bounds.height())
        }).also {
            screenMinSize = it
        }
    }

    fun getDensityScale(ctx: Context): Float {
        if (density == 0f) {
            val dimen = ctx.resources.getDimension(R.dimen.referenceScreenSize)
            // Shortest side divided by the reference dimension in pixels, e.g. 1080 px over 360 px
            // gives 3.0.
            density = getShortestSidePx(ctx) / dimen
        }
        return density
    }

    /**
     * Hide the virtual keyboard.
     */
    fun hideKeyboard(ctx: Context, fromView: View?) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A null view hides nothing, since the window token comes from the view.
        fromView?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * A null activity is ignored; adaptive mode locks to the current orientation, otherwise the
     * request is reset to unspecified.
     */
    fun applyOrientation(activity: Activity?, adaptive: Boolean) {
        if (activity == null) return
        if (adaptive) applyAdaptiveOrientation(activity)
        else resetOrientation(activity)
    }
}
