/*
 * Sends the user to rate the app. onCreate runs requestRating and finishes at once, and the
 * companion functions can also be called from other screens. requestRating tries the in-app review
 * flow from ServiceLocator when both the resource flag and the locator allow it. It falls back to
 * the app store page otherwise, or when that flow reports failure.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.geo.Logger

class RatingForwardActivity : Activity() {

    companion object {

        private fun startMarketIntent(context: Context) {
            try {
                val marketUri = Uri.parse(UnitConverter.getAppStoreUrl(context))
                val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                // The store intent starts only when some activity can handle it; otherwise nothing
                // happens and app_rated stays unset.
                if (marketIntent.resolveActivity(context.packageManager) != null) {
                    // The intent is started from the application context rather than an activity,
                    // so a new task is required.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(marketIntent)

                    // remember that the store page for rating was opened
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    prefs.edit()
                        .putBoolean("app_rated", true)
                        .apply()
                }
            } catch (e: Exception) {
                Logger.report(e)
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Opens the store page for rating (see [startMarketIntent]).
         */
        fun openStore(activity: Activity) = startMarketIntent(activity.applicationContext)

        fun requestRating(activity: Activity) {
            val context = activity.applicationContext

            val bulkDownloadable = context.resources.getBoolean(R.bool.intLowerJ)
            if (bulkDownloadable) {
                val sl = ServiceLocator.getInstance(context)
                if (sl.isBulkDownloadable()) {
                    sl.configureActivity(activity) {
                        // fall back to the store page if the review flow did not start
                        if (!it) {
                            startMarketIntent(context)
                        }
                    }
                    return
                }
            }

            startMarketIntent(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestRating(this)
        finish()
    }
}
