/*
 * Shows a dialog with no title bar that holds a single text view. Its text comes from the "msg"
 * argument and its size from the "txt.size" argument. onCreateDialog removes the title, and
 * onCreateView then inflates the layout and applies the arguments.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class MessageDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        // The no-title feature must be requested before the dialog gets its content view, which is
        // why this happens here and not in onCreateView.
        dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.messageDialog, container, false)
        val txtView = view.findViewById<TextView>(R.id.messageText)
        val args = arguments
        // If a key is missing, the layout's own text or size is kept.
        if (args != null) {
            if (args.containsKey("msg")) {
                txtView.text = args.getString("msg")
            }

            if (args.containsKey("txt.size")) {
                // The textSize setter treats the value as scaled pixels (sp).
                txtView.textSize = args.getFloat("txt.size")
            }
        }

        return view
    }

    companion object {
    }
}
