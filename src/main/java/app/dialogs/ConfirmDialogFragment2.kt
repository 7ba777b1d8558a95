/*
 * Builds the dialog on the hosting activity. Its neutral button's label depends on
 * ResetPolicy.isSupported, but either label runs ResetPolicy.reset. The positive button forwards
 * its result only when the activity implements AlertDialogFragment.Callback, and passes no extra
 * data.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.ResetPolicy
import com.miberen.mapapp.R

/**
 * Shows a message with a neutral action and an OK button that reports result code 23170 to the activity.
 */
class ConfirmDialogFragment2 : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)

        builder.setMessage(R.string.confirm_message)
        // The label is picked once, when the dialog is created, so it will not change while the
        // dialog stays open.
        builder.setNeutralButton(if (ResetPolicy.isSupported(act)) R.string.reset else R.string.settings) { _, _ ->
            ResetPolicy.reset(act)
            dismiss()
        }
        builder.setPositiveButton(R.string.ok) { _, _ ->
            if (act is AlertDialogFragment.Callback) {
                act.onResult(23170, null)
            }
            dismiss()
        }

        return builder.create()
    }

    companion object {

    }
}
