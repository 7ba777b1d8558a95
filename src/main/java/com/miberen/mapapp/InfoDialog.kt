/*
 * Builds the about dialog from the app name and the installed package's version name.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Bundle
import app.dialogs.AlertDialogFragment

/**
 * Information about the app: its name and version.
 */
class InfoDialog : AlertDialogFragment() {

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val ctx = requireContext()
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        builder.setTitle(R.string.app_name)
        builder.setMessage(getString(R.string.versionInfo, version))
        // The OK button is only added when no arguments are given.
        if (args == null) builder.setPositiveButton(android.R.string.ok, null)
    }
}
