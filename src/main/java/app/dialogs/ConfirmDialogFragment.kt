/*
 * Shows a confirmation AlertDialog configured from optional arguments: title, message, the text
 * and visibility of both buttons, an action code and a Parcelable returned with the result. The
 * positive button goes through notifyResult, which tries a target fragment Callback, then an
 * activity Callback, then the target fragment's onActivityResult. The negative button calls
 * onResultWithData in the same order, with no onActivityResult fallback. action and returnData are
 * filled in onCreateDialog and read later by the button handlers.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class ConfirmDialogFragment : DialogFragment() {

    private var action: Int = 0
    private var returnData: Intent? = null

    /**
     * In the onActivityResult fallback, action is passed as the request code. If there is no
     * target and the activity is not a Callback, nothing is notified.
     */
    private fun notifyResult() {
        val target = targetFragment
        if (target != null && target is AlertDialogFragment.Callback) {
            target.onResult(action, returnData)
        } else {
            val a = activity
            if (a != null && a is AlertDialogFragment.Callback) {
                a.onResult(action, returnData)
            } else target?.onActivityResult(action, Activity.RESULT_OK, returnData)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)

        val args = arguments
        // Arguments may be null here, so each lookup is guarded; with none, action is
        // targetRequestCode and returnData stays null.
        action = if (args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode
        if (args != null && args.containsKey("returnData")) {
            returnData = args.getParcelable("returnData")
        }

        var showPosButton = true
        // "bt.pos.visible" set to false leaves out the positive button, so no result can be
        // confirmed.
        if (args != null && args.containsKey("bt.pos.visible")) showPosButton = args.getBoolean("bt.pos.visible")

        var posTxt: String? = args?.getString("bt.pos.txt")
        if (posTxt == null) posTxt = getString(android.R.string.ok)

        var title: String? = args?.getString("title")
        if (title != null) b.setTitle(title)
        var msg: String? = args?.getString("msg")
        if (msg != null) b.setMessage(msg)

        if (showPosButton) b.setPositiveButton(posTxt) { _, _ -> notifyResult() }

        var showNegButton = true
        // "bt.neg.visible" set to false leaves out the cancel button entirely.
        if (args != null && args.containsKey("bt.neg.visible")) showNegButton = args.getBoolean("bt.neg.visible")

        var negTxt: String? = args?.getString("bt.neg.txt")
        if (negTxt == null) negTxt = getString(android.R.string.cancel)

        if (showNegButton) {
            b.setNegativeButton(negTxt) { dialog, which ->
                val target = targetFragment
                val a = activity

                if (target != null && target is AlertDialogFragment.Callback) {
                    target.onResultWithData(action, returnData)
                } else if (a != null && a is AlertDialogFragment.Callback) {
                    a.onResultWithData(action, returnData)
                }
            }
        }
        return b.create()
    }

    companion object
}
