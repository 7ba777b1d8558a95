/*
 * Asks for a name in an AlertDialog, filling the field's hint and suggested text from arguments.
 * The OK handler is attached in the show listener, so clicking OK no longer closes the dialog by
 * itself. submitName hides the keyboard, trims the text and asks the activity listener, then a
 * target fragment listener. Returning true closes the dialog and false keeps it open, while with
 * neither listener it always closes. Cancel hides the keyboard and closes.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.R
import androidx.fragment.app.DialogFragment

class NameInputDialogFragment : DialogFragment() {

    interface NameInputListener {

        /**
         * @param action The action to be performed
         * @param nameEditText The EditText holding the name input.
         * @param name The name to process.
         * @return true to close this dialog, false to keep it open
         */
        fun onNameEntered(action: Int, nameEditText: EditText, name: String): Boolean
    }

    /**
     * Filled in onCreateDialog, from "action" or else targetRequestCode.
     */
    private var action: Int = 0
    private lateinit var editText: EditText

    private fun submitName() {
        hideKeyboard()

        val name = editText.text.toString().trim()

        val acitivity = activity
        if (acitivity is NameInputListener) {
            if (acitivity.onNameEntered(action, editText, name)) dismiss()
        } else {
            val target = targetFragment
            if (target is NameInputListener) {
                // The target fragment receives targetRequestCode, not action, so an "action"
                // argument reaches only an activity listener.
                if (target.onNameEntered(targetRequestCode, editText, name)) dismiss()
            } else dismiss()
        }
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // R in this file is the AppCompat one, so the app's layout and view ids are written fully
        // qualified below.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

        val builder = AlertDialog.Builder(activity)
        val inflater = layoutInflater
        val view = inflater.inflate(com.miberen.mapapp.R.layout.dlg_name_input, null)
        builder.setView(view)

        editText = view.findViewById(com.miberen.mapapp.R.id.edtName) as EditText
        if (args.containsKey("name.hint")) {
            editText.hint = args.getString("name.hint")
        }

        // A saved "name.sug" takes precedence over the argument of the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            editText.setText(savedInstanceState.getString("name.sug"))
        } else if (args.containsKey("name.sug")) {
            editText.setText(args.getString("name.sug"))
        }

        // Selecting all the text lets the first keystroke replace the suggested name.
        editText.selectAll()

        // A null listener here; the real handler is attached once the dialog is shown.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { dialog, id ->
            hideKeyboard()
            dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown, which is why this runs
            // in the show listener.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitName() }
        }

        return alertDialog
    }

    companion object
}
