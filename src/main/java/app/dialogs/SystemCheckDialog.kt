/*
 * Asks the user whether to run the system check and offers two choices. "Run check" starts
 * SystemCheckActivity and dismisses the dialog, logging any failure to start it. "Ignore" tells
 * the host activity about the choice with RC_SUPPRESS, but only if it implements
 * AlertDialogFragment.Callback, and then dismisses.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.Logger
import com.miberen.mapapp.R
import com.miberen.mapapp.SystemCheckActivity

/**
 * Asks whether the SystemCheckActivity shall be opened.
 */
class SystemCheckDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity: FragmentActivity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.system_check_message)
        builder.setPositiveButton(R.string.run_check) { dialog, _ ->
            try {
                // The builder's context is the host activity, so the intent is built from that
                // activity.
                val intent = Intent(builder.context, SystemCheckActivity::class.java)
                startActivity(intent)
                dismiss()
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        // The result data is null, so the host can tell this choice apart only by the RC_SUPPRESS
        // code.
        builder.setNeutralButton(R.string.ignore) { dialog, _ ->
            if (activity is AlertDialogFragment.Callback) {
                (activity as AlertDialogFragment.Callback).onResult(RC_SUPPRESS, null)
            }
            dismiss()
        }
        return builder.create()
    }

    companion object {
        /**
         * This is the result code passed to the host's onResult when the user picks "Ignore".
         */
        const val RC_SUPPRESS = 5675345
    }

}
