/*
 * Shows a dialog asking for an app rating when a resource flag, the launch count, network checks
 * and stored choices allow it, and records the user's answer. maybeShowRating is the entry point.
 * Each of the three buttons calls one save method that writes flags to the "rating" preferences.
 * saveAskLater also sets laterSkipped, which blocks further prompts for the rest of the process.
 * saveRated also sets "app_rated" in the default preferences, which maybeShowRating checks as
 * well.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.geo.DialogHelper
import app.geo.NetworkChecker
import app.geo.NetworkUtils

class RatingDialogFragment : DialogFragment() {

    companion object {

        private const val ratingPrefs = "rating"
        private const val keyAskLater = "ask_later"
        private const val keyAskLaterTS = "ask_later_ts"
        private const val keyRated = "rated"
        private const val keyDontAsk = "dont_ask"

        /**
         * Let the user know about the rating feature.
         *
         * @param activity
         * @param currentLaunchCount
         */
        fun maybeShowRating(activity: FragmentActivity, currentLaunchCount: Int) {

            // The launch count must be above 3, so a count of 3 shows nothing.
            if (activity.resources.getBoolean(R.bool.check_rating) && currentLaunchCount > 3 && NetworkChecker.isAlive(activity)) {
                val appContext = activity.applicationContext
                val prefs = getRatingPrefs(appContext)
                // Once "ask later" is saved, the dialog returns only after more than 4320000 ms
                // since the saved timestamp and on a launch count that is a multiple of 25. For
                // example, after that wait, a count of 50 shows it and 51 does not.
                if (!laterSkipped &&
                        !prefs.getBoolean(keyRated, false) &&
                        !PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("app_rated", false) &&
                        !prefs.getBoolean(keyDontAsk, false) &&
                        (!prefs.getBoolean(keyAskLater, false) || (System.currentTimeMillis() - prefs.getLong(keyAskLaterTS, 0) > 4320000L && currentLaunchCount % 25 == 0)) &&
                        NetworkUtils.isNetworkAvailable(activity)) {
                    DialogHelper.showDialog(activity, RatingDialogFragment())
                }
            }
        }

        /**
         * This flag lives only in memory and resets when the process restarts.
         */
        private var laterSkipped = false

        private fun getRatingPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(ratingPrefs, Context.MODE_PRIVATE)
        }
    }

    /**
     * Skip asking later.
     */
    private fun saveAskLater() {
        // If the fragment has no context, nothing is written, but laterSkipped is still set below.
        context?.let {
            getRatingPrefs(it)
                    .edit()
                    .putBoolean(keyAskLater, true)
                    .putLong(keyAskLaterTS, System.currentTimeMillis())
                    .apply()
        }
        laterSkipped = true
    }

    /**
     * Dont ask at all.
     */
    private fun saveDontAsk() {
        context?.let {
            getRatingPrefs(it).edit().putBoolean(keyDontAsk, true).apply()
        }
    }

    /**
     * Do rate please.
     */
    private fun saveRated() {
        activity?.let {
            // The rating request starts before the flags are stored, and nothing is stored when
            // the fragment has no activity.
            RatingForwardActivity.requestRating(it)

            it.applicationContext?.let {
                getRatingPrefs(it).edit().putBoolean(keyRated, true).apply()
                PreferenceManager.getDefaultSharedPreferences(it).edit().putBoolean("app_rated", true).apply()
            }
        }
    }

    private fun onRateClick(dialog: DialogInterface?, which: Int) {
        saveRated()
    }

    private fun onNeverClick(dialog: DialogInterface?, which: Int) {
        saveDontAsk()
    }

    private fun onLaterClick(dialog: DialogInterface?, which: Int) {
        saveAskLater()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.rate_this_app, getString(R.string.app_name)))
        builder.setMessage(R.string.ask_for_app_rating)

        // Positive rates, negative never asks again, and neutral postpones.
        builder.setPositiveButton(R.string.rating) { dialog, which -> onRateClick(dialog, which) }
        builder.setNegativeButton(R.string.action_nothanks) { dialog, which -> onNeverClick(dialog, which) }
        builder.setNeutralButton(R.string.action_later) { dialog, which -> onLaterClick(dialog, which) }

        return builder.create()
    }
}
