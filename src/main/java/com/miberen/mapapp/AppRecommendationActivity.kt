/*
 * Opens the system share chooser with a recommendation subject and text built from string
 * resources, the app name and the store URL, then finishes at once, so the activity shows no
 * screen of its own.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class AppRecommendationActivity : Activity() {

    private val shareText: String
        get() = getString(R.string.app_recommendation_text, getString(R.string.appName), AppHelper.getAppStoreUrl(this, true))

    private val shareSubject: String
        get() = getString(R.string.app_recommendation_subject, getString(R.string.appName))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val share = Intent(Intent.ACTION_SEND)
        share.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        share.putExtra(Intent.EXTRA_TEXT, shareText)
        share.type = "text/plain"
        startActivity(Intent.createChooser(share, getString(R.string.appName)))
        finish()
    }
}
