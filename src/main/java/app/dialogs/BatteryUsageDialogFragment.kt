/*
 * Builds an alert dialog with a battery usage hint and an OK button that reports a fixed result
 * code to the host activity when it implements AlertDialogFragment.Callback. A neutral button that
 * opens the system battery usage screen is added only when some activity resolves
 * ACTION_POWER_USAGE_SUMMARY. The companion helpers hold no state.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import com.miberen.mapapp.R

/**
 * Dialog showing a battery usage hint.
 * If the system offers a battery usage screen, a button to open it is shown as well.
 */
class BatteryUsageDialogFragment : DialogFragment() {

    companion object {
        fun isPowerSaveMode2(ctx: Context): Boolean {
            // The cast assumes POWER_SERVICE returns a PowerManager, and the method returns its
            // isPowerSaveMode flag.
            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isPowerSaveMode
        }

        fun hasPowerUsageActivity(ctx: Context?): Boolean {
            val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
            // A null context makes resolveInfo null, so the method returns false instead of
            // throwing.
            val resolveInfo = ctx?.packageManager?.resolveActivity(intent, 0)
            return null != resolveInfo
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)
        builder.setMessage(R.string.batteryUsageHint)

        // The check keeps the button hidden on devices where no activity handles the summary
        // intent.
        if (hasPowerUsageActivity(context)) {
            builder.setNeutralButton(R.string.batteryUsage) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
                    dismiss()
                } catch (e: Exception) {
                    // If the launch fails, the error is logged and dismiss is skipped, so the
                    // dialog stays open.
                    Logger.logException(e)
                }
            }
        }
        builder.setPositiveButton(R.string.ok) { _, _ ->
            (act as? AlertDialogFragment.Callback)?.onResult(23169, null)
            dismiss()
        }

        val d = builder.create()
        return d
    }
}
