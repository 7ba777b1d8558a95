/*
 * Asks the user to open the system location settings, with a title and message taken from the
 * arguments or from built-in text.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.R

import app.geo.Logger

/**
 * A simple dialog to get the user to the location settings screen.
 */
class LocationSettingsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val bob = AlertDialog.Builder(activity)

        val args = arguments
        // Default strings are used only when there are no arguments at all; with arguments, only
        // the "title" and "msg" keys present are shown.
        if (args == null) {
            bob.setTitle(R.string.locationTitle)
            bob.setMessage(R.string.locationMessage)
        }
        else {
            if (args.containsKey("title")) {
                bob.setTitle(args.getString("title"))
            }
            if (args.containsKey("msg")) {
                bob.setMessage(args.getString("msg"))
            }
        }

        // If starting the settings screen throws, the error message is shown as a toast and logged
        // instead of crashing.
        bob.setPositiveButton(R.string.openSettings) { di: DialogInterface, i: Int ->
            try {
                val act = activity
                act?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(bob.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                Logger.error(e)
            }
        }
        bob.setNegativeButton(android.R.string.cancel) { di: DialogInterface, i: Int -> di.dismiss() }

        return bob.create()
    }

    companion object
}
