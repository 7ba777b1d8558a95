/*
 * Opens the store listing for the paid build, then closes itself. It uses a web store link when
 * the default provider is MapProvider.AMAZON and a market: link otherwise. It then appends the
 * package name with everything from ".free" onward removed.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.geo.Logger
import app.geo.ErrorMessages

/**
 * Helper to jump to the store app entry for the 'PRO' version.
 */
class GoProActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val sb = when (ProviderDefaults.getDefaultProvider()) {
                MapProvider.AMAZON -> StringBuilder("https://www.amazon.com/gp/mas/dl/android?p=")
                else -> StringBuilder("market://details?id=")
            }

            var pckgName = applicationContext.packageName
            // For a package named "a.b.free", indexOf returns 3 and substring keeps "a.b". A name
            // without ".free" is appended unchanged.
            val idx = pckgName.indexOf(".free")
            if (-1 != idx)
                pckgName = pckgName.substring(0, idx)
            sb.append(pckgName)

            val uri = Uri.parse(sb.toString())
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(this, ErrorMessages.getMessage(e, this), Toast.LENGTH_SHORT).show()
        }
        // finish runs after both the success path and the error path, so the activity closes
        // either way.
        finish()
    }
}
