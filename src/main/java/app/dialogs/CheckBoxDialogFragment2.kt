/*
 * Builds an AlertDialog around one inflated check box whose label, starting state, title, message
 * and positive-button text come from the fragment arguments. Pressing the positive button sends
 * the check state and the pass-through bundle to the hosting activity if it implements
 * CheckBoxListener, otherwise to a target fragment that implements it, otherwise as an Intent to
 * the target fragment's onActivityResult. onPause writes a checked state back into the arguments,
 * so a dialog rebuilt from those arguments starts checked.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Dialog with one check box; OK reports its state together with the "com.miberen.mapapp.ptbundle"
 * bundle, passed through unchanged.
 */
class CheckBoxDialogFragment2 : DialogFragment() {

    /**
     * Callback invoked when the positive button of the dialog is clicked.
     */
    interface CheckBoxListener {
        /**
         * Called when the positive button was clicked.
         *
         * @param action The action triggered
         * @param checked If the check box was checked.
         */
        fun onCheckResult(action: Int, checked: Boolean, paramsBundle: Bundle?)
    }

    /**
     * Assigned only in onCreateDialog; onPause reads it, so it relies on the dialog having been
     * created first.
     */
    private lateinit var checkBox: CheckBox
    private var extraBundle: Bundle? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        val args = arguments!!

        // An "action" argument wins; with no such key and a target request code of 7, action is 7.
        val action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

        // May be null; it is forwarded unchanged to whichever receiver handles the result.
        extraBundle = args.getBundle("com.miberen.mapapp.ptbundle")

        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.check_box_dialog2, null)
        checkBox = layout.findViewById(R.id.checkBox) as CheckBox

        if (args.containsKey("cb.text")) {
            checkBox.text = args.getString("cb.text")
        }

        // This key is read here for the starting state and written by onPause.
        if (args.containsKey("res.cb.state")) {
            checkBox.isChecked = args.getBoolean("res.cb.state")
        }

        b.setView(layout)

        val posTxt = args.getString("bt.pos.txt") ?: getString(android.R.string.ok)

        val title = args.getString("title")
        if (title != null) b.setTitle(title)

        val msg = args.getString("msg")
        if (msg != null) b.setMessage(msg)

        b.setPositiveButton(posTxt) { dialog: DialogInterface, which: Int ->
            val a = activity
            if (a is CheckBoxListener) {
                a.onCheckResult(action, checkBox.isChecked, extraBundle)
            } else {
                val f = targetFragment
                if (f is CheckBoxListener) {
                    f.onCheckResult(action, checkBox.isChecked, extraBundle)
                } else if (f != null) {
                    val data = Intent()
                    data.putExtra("res.cb.state", checkBox.isChecked)
                    if (extraBundle != null) data.putExtra("com.miberen.mapapp.ptbundle", extraBundle)
                    f.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
                }
            }
        }

        // A null listener means cancel only dismisses, with no callback.
        b.setNegativeButton(android.R.string.cancel, null)

        return b.create()
    }

    /**
     * Only true is stored, so once stored, unchecking before a later pause does not clear the
     * saved value.
     */
    override fun onPause() {
        val isChecked = checkBox.isChecked
        if (isChecked) {
            arguments?.putBoolean("res.cb.state", isChecked)
        }
        super.onPause()
    }

    companion object
}
