package com.miberen.mapapp.util

import android.app.Activity
import android.view.WindowManager

/**
 * Screen helpers.
 */
object ScreenUtils {

    object ScreenKeeper {

        /** Keeps the activity's screen on (or lets it turn off again) while it is shown. */
        @JvmStatic
        fun keepScreenOn(activity: Activity, on: Boolean) {
            if (on) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
