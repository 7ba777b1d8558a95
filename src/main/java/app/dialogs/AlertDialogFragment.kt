/*
 * Builds an AlertDialog from keys in the fragment's argument Bundle (request code, return Intent,
 * title, message, cancelability, button texts and visibility) and routes button clicks back to a
 * host. A positive click goes through notifyResult. That method tries the target fragment as a
 * Callback, then the activity, and finally falls back to the target fragment's onActivityResult
 * with RESULT_OK. Negative and neutral clicks reach a Callback host only, and dismissal is
 * reported only to the activity. Subclasses may extend the builder in configureBuilder and may
 * suppress the negative callback via shouldSkipCallback.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

open class AlertDialogFragment : DialogFragment() {

    interface Callback {

        fun onResult(requestCode: Int, data: Intent?)

        fun onResultWithData(requestCode: Int, data: Intent?)

        fun onDismissed(requestCode: Int)

        fun onNeutralClick(requestCode: Int)
    }

    companion object;

    private var resultData: Intent? = null

    /**
     * Set in onCreateDialog from "action" or the target request code. It stays 0 when there are no
     * arguments, and onDismiss reports whatever value it holds.
     */
    private var requestCode = 0

    /**
     * Consulted only by the negative button. Returning true means that click reaches no host.
     */
    protected open fun shouldSkipCallback(): Boolean {
        return false
    }

    protected fun notifyResult() {
        val hostTarget = targetFragment
        if (hostTarget is Callback) {
            hostTarget.onResult(requestCode, resultData)
        } else {
            val hostActivity = activity
            when {
                hostActivity is Callback -> hostActivity.onResult(requestCode, resultData)
                else -> {
                    // Reached only when neither the target fragment nor the activity is a
                    // Callback. If there is no target fragment either, the result is dropped.
                    @Suppress("DEPRECATION")
                    targetFragment?.onActivityResult(requestCode, Activity.RESULT_OK, resultData)
                }
            }
        }
    }

    /**
     * Runs after all argument-driven setup, even when arguments is null, so overrides can replace
     * anything set above.
     */
    protected open fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments

        if (args != null) {
            // An explicit "action" value wins over the request code given with the target
            // fragment.
            requestCode = if (args.containsKey("action")) args.getInt("action")
            else targetRequestCode

            if (args.containsKey("returnData")) resultData = args.getParcelable("returnData")

            // A missing key means the button is shown; the text defaults to the system OK string.
            val posButtonVisible =
                if (args.containsKey("bt.pos.visible")) args.getBoolean("bt.pos.visible") else true
            if (posButtonVisible) {
                val posBtText = args.getString("bt.pos.txt") ?: getString(android.R.string.ok)

                builder.setPositiveButton(posBtText) { _, _ -> notifyResult() }
            }

            args.getString("title")?.let { builder.setTitle(it) }

            // "msg" takes precedence when both "msg" and "msg_cs" are present.
            if (args.containsKey("msg")) builder.setMessage(args.getString("msg"))
            else if (args.containsKey("msg_cs")) builder.setMessage(args.getCharSequence("msg_cs"))

            // Without "dlg_cnc" the builder's default cancelability stays in effect.
            if (args.containsKey("dlg_cnc")) {
                builder.setCancelable(args.getBoolean("dlg_cnc"))
            }

            val negButtonVisible =
                if (args.containsKey("bt.neg.visible")) args.getBoolean("bt.neg.visible") else true
            if (negButtonVisible) {
                val negBtText = args.getString("bt.neg.txt") ?: getString(android.R.string.cancel)

                // Unlike the positive path, this one has no onActivityResult fallback.
                builder.setNegativeButton(negBtText) { _, _ ->
                    if (shouldSkipCallback()) return@setNegativeButton

                    when (val hostTarget = targetFragment) {
                        is Callback -> hostTarget.onResultWithData(requestCode, resultData)
                        else -> {
                            val hostActivity = activity as? Callback
                            if (hostActivity != null) {
                                hostActivity.onResultWithData(requestCode, resultData)
                            }
                        }
                    }

                }
            }

            // The neutral button exists only when its text key is present.
            if (args.containsKey("bt.neutral.text")) {
                builder.setNeutralButton(args.getString("bt.neutral.text")) { _, _ ->
                    when (val hostTarget = targetFragment) {
                        is Callback -> hostTarget.onNeutralClick(requestCode)
                        else -> {
                            val hostActivity = activity as? Callback
                            if (hostActivity != null) {
                                hostActivity.onNeutralClick(requestCode)
                            }
                        }
                    }
                }
            }
        }

        configureBuilder(args, builder)

        val adb = builder.create()

        return adb

    }

    /**
     * Only the activity is told, never the target fragment. This also runs when a button click
     * closes the dialog, so an activity host can get both a button callback and onDismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val hostActivity = activity as? Callback
        if (hostActivity != null) {
            hostActivity.onDismissed(requestCode)
        }
    }
}
