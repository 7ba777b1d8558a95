/*
 * Shows a dialog offering to install the Earth app: it has an install button only when the Play
 * Store package is present, and a cancel button in every case. The install button opens the
 * store's details page for the app, and any failure is logged rather than thrown.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import com.miberen.mapapp.R
import com.miberen.mapapp.UnitConverter

/**
 * Shows an Alert Dialog offering to install Google Earth from the Play Store.
 */
class EarthInstallDialog : DialogFragment() {

    /**
     * Checks for the Play Store package by name; the context is force-unwrapped, so a null
     * activity throws here.
     */
    private fun isPlayStoreInstalled(ctx: Context?): Boolean {
        return UnitConverter.isPackageInstalled(ctx!!, "com.android.vending")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.install_earth_message)

        // Without the store there is nothing to open, so the dialog then shows only the message
        // and the cancel button.
        if (isPlayStoreInstalled(activity)) {
            builder.setPositiveButton(R.string.install) { dialog, _ ->
                try {
                    val url = "market://details?id=com.google.earth"
                    // This market URI is handled by the store app; if starting it throws, the
                    // error is logged and the dialog still closes.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }

        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        return builder.create()
    }
}
