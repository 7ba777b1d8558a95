/*
 * Shows an alert that explains the fine location permission, and its OK button asks the system for
 * ACCESS_FINE_LOCATION with the request code stored by onCreate, then dismisses the dialog. The
 * host activity receives the outcome under that code.
 */
package app.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Explains the fine location permission and requests it with the request code
 * passed in the "reqCode" argument.
 */
class LocationPermissionDialog : DialogFragment() {
    /**
     * Holds -1 only until onCreate runs. onCreate throws when the "reqCode" argument is missing,
     * so a dialog without it never reaches the request.
     */
    private var requestCode: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle == null || !bundle.containsKey("reqCode")) {
            throw IllegalStateException("No request code given")
        }
        requestCode = bundle.getInt("reqCode")
    }

    private fun onPermissionConfirmed(di: DialogInterface, which: Int) {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
        )
        // The dialog closes right after the request is handed to the system, without waiting for
        // the user's answer.
        dialog?.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val b = AlertDialog.Builder(ctx)
        b.setTitle(R.string.locationPermissionTitle)
        b.setMessage(R.string.locationPermissionMessage)
        b.setPositiveButton(android.R.string.ok, this::onPermissionConfirmed)
        return b.create()
    }

    companion object
}
