package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Bundle
import app.dialogs.AlertDialogFragment
import com.miberen.mapapp.R.string as StringIds

/**
 * Information about the app: its name and version.
 */
class InfoDialog : AlertDialogFragment() {

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val ctx = requireContext()
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        builder.setTitle(StringIds.app_name)
        builder.setMessage(getString(StringIds.versionInfo, version))
        if (args == null) builder.setPositiveButton(android.R.string.ok, null)
    }
}
