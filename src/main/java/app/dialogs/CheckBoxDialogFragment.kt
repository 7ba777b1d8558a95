/*
 * Shows a dialog with a checkbox and persists its state in a private SharedPreferences file under
 * a key supplied by the caller. The stored boolean is the inverse of the check state. shouldShow
 * therefore reads true when the box was left unchecked or the key was never written, and isChecked
 * negates it. onCreateDialog writes the initial state at once, so merely showing the dialog stores
 * a value even if the user never touches the box.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R

class CheckBoxDialogFragment : DialogFragment() {

    companion object {
        /**
         * Every read and write in this class goes through this same preferences file.
         */
        private fun openPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("dlg_cb", Context.MODE_PRIVATE)
        }

        /**
         * An unknown key defaults to true.
         */
        fun shouldShow(a: FragmentActivity, prefKey: String): Boolean {
            return openPrefs(a).getBoolean(prefKey, true)
        }

        /**
         * The stored check state of the box under this key; false for a key never stored.
         */
        fun isChecked(a: FragmentActivity, prefKey: String): Boolean = !shouldShow(a, prefKey)
    }

    // Stores the inverted check state under the given preference key
    private fun storeCheckedState(key: String?, checked: Boolean) {
        val context = requireContext()
        val editor = openPrefs(context).edit()
        editor.putBoolean(key, !checked)
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background.
        editor.apply()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        // The preference key is mandatory; creating the dialog without it throws.
        if (args == null || !args.containsKey("pref_key")) {
            throw IllegalArgumentException("the BKEY_PREF_KEY_TEXT must be set!")
        }

        if (args.containsKey("title")) builder.setTitle(args.getString("title"))
        if (args.containsKey("msg")) builder.setMessage(args.getString("msg"))

        // A null listener makes OK only close the dialog.
        builder.setPositiveButton(android.R.string.ok, null)

        val prefKey = args.getString("pref_key")
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.checkBoxDialogLayout, null)
        val box = view.findViewById<CheckBox>(R.id.checkBox)

        if (args.containsKey("cb.text")) box.text = args.getString("cb.text")
        else box.setText(R.string.defaultCheckBoxText)

        // Defaults to checked. For example, with no "res.cb.state" the box is checked, false is
        // stored, and shouldShow then returns false.
        if (args.containsKey("res.cb.state")) box.isChecked = args.getBoolean("res.cb.state")
        else box.isChecked = true

        storeCheckedState(prefKey, box.isChecked)

        // Every toggle rewrites the stored value, so the last state before closing is what
        // persists.
        box.setOnCheckedChangeListener { _, isChecked -> storeCheckedState(prefKey, isChecked) }

        builder.setView(view)

        return builder.create()
    }
}
