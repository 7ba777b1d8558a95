package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.provider.Settings

/**
 * Base class for prompts that keep track of how often the app was launched.
 */
abstract class LaunchPromptBase(
    protected val activity: Activity
) {
    companion object {
        // Preference keys for the launch counter and the time of the last recorded launch
        private const val TAG = "pkclo"
        private const val TAG_LAUNCH_TIMESTAMP = "pkclots"
    }

    protected val androidId: String = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Activity-level preferences, so the counter is kept per activity class.
     */
    private val preferences = activity.getPreferences(Activity.MODE_PRIVATE)
    /**
     * Read once at construction, so isFirstLaunch keeps its answer for this instance even after
     * recordLaunch.
     */
    private val  launchCount = preferences.getInt(TAG, 0)

    /**
     * @return True if this is the first time the app was launched.
     */
    fun isFirstLaunch(): Boolean {
        return launchCount == 0
    }

    /**
     * Record a launch by counting (TAG) and timestamps (TAG_LAUNCH_TIMESTAMP)
     */
    fun recordLaunch() {
        val editor = preferences.edit()
        // Based on the count read at construction: if 3 was read, every call on this instance
        // stores 4.
        editor.putInt(TAG, launchCount + 1)
        editor.putLong(TAG_LAUNCH_TIMESTAMP, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Must be implemented by deriving classes.
     */
    abstract fun showPrompt(context: Context, callback: StatusCallback)

    /**
     * The prompts report a refused check as complete ([StatusCallback.onComplete]); an allowed or
     * skipped check reports an enabled state. So a completion is the failure this callback hears of.
     */
    fun showPrompt(context: Context, callback: LaunchPromptCallback) {
        showPrompt(context, object : StatusCallback() {
            override fun onComplete() = callback.onCheckFailed()
        })
    }

    abstract fun dismiss()
}
