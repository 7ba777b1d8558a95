/*
 * Asks for a name in an AlertDialog built from string arguments and delivers the trimmed text when
 * the user confirms or presses the keyboard's Done key. submitName picks the first available
 * channel: a fragment result under "requestKey", a NameResultListener activity when there is no
 * target fragment, a NameResultListener target fragment, or otherwise the target's
 * onActivityResult. Item ids and the "xtra" bundle from the arguments ride along unchanged, except
 * that the onActivityResult path carries only name and ids.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputEditText

/**
 * A Dialog which allows to enter a name.
 */
class NameInputDialog : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Tracks whether "itemIds" was given, so the ids are only put into results when it was.
     */
    private var hasItemIds: Boolean = false
    private var itemIds: LongArray? = null
    private lateinit var nameEditText: TextInputEditText
    private var action: Int = 0
    private var requestKey: String? = null
    private var extras: Bundle? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        // The dialog needs arguments: nameEditText and the buttons are only set up in this block.
        args?.let {
            // An explicit "action" argument overrides the target request code.
            action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

            requestKey = args.getString("requestKey", null)
            if (args.containsKey("itemIds")) {
                itemIds = args.getLongArray("itemIds")
                hasItemIds = true
            }
            if (args.containsKey("xtra")) {
                extras = args.getBundle("xtra")
            }

            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }

            val inflater = layoutInflater
            val layout = inflater.inflate(R.layout.dialog_enter_name, null)
            builder.setView(layout)
            nameEditText = layout.findViewById(R.id.et_name)

            if (args.containsKey("name.hint")) nameEditText.hint = args.getString("name.hint")

            // Text saved on recreation beats the original suggestion, so edits survive rotation.
            if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
                nameEditText.setText(savedInstanceState.getString("name.sug"))
            } else if (args.containsKey("name.sug")) {
                nameEditText.setText(args.getString("name.sug"))
            }

            // Cancelability changes only when "cnclbl" is present.
            if (args.containsKey("cnclbl")) builder.setCancelable(args.getBoolean("cnclbl"))

            val pbLbl = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(android.R.string.ok)
            builder.setPositiveButton(pbLbl) { _, _ -> submitName() }
            val nbLbl = if (args.containsKey("bt.neg.txt")) args.getString("bt.neg.txt") else getString(android.R.string.cancel)
            builder.setNegativeButton(nbLbl) { _, _ ->
                hideKeyboard()
                dialog?.dismiss()
            }
        }

        nameEditText.setOnEditorActionListener(this)

        return builder.create()
    }

    /**
     * Asks for the soft keyboard and selects the whole suggestion, so typing replaces it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        nameEditText.selectAll()
        nameEditText.requestFocus()
    }

    override fun onEditorAction(p0: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
        var consume = false
        // Only the Done action submits and is consumed; other editor actions fall through to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitName()
            consume = true
        }
        return consume
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves trimmed, so a restored field loses leading and trailing spaces.
        outState.putString("name.sug", nameEditText.text.toString().trim())
    }

    private fun submitName() {
        hideKeyboard()

        val name = nameEditText.text.toString().trim().toString()
        // A request key takes precedence over every target or listener route.
        requestKey?.let {
            val result = Bundle()
            result.putString("name", name)
            if (hasItemIds) {
                result.putLongArray("itemIds", itemIds)
            }
            if (null != extras) {
                result.putBundle("xtra", extras)
            }
            setFragmentResult(it, result)
            dismiss()
            return
        }
        targetFragment.let {
            if (it == null) {
                activity.let { ac ->
                    if (ac is NameResultListener) {
                        // The activity gets the stored action, while a target listener below gets
                        // targetRequestCode.
                        ac.onNameChosen(action, name, itemIds, extras)
                    }
                }
                // Dismisses even when the activity is not a listener, dropping the name.
                dismiss()
            } else if (it is NameResultListener) {
                it.onNameChosen(targetRequestCode, name, itemIds, extras)
                dismiss()
            } else {
                // Fallback for a plain target fragment: the extras bundle is not included here.
                Intent().let { data ->
                    data.putExtra("name", name)
                    if (hasItemIds) {
                        data.putExtra("itemIds", itemIds)
                    }
                    it.onActivityResult(action, Activity.RESULT_OK, data)
                    dismiss()
                }
                return
            }
        }
    }

    private fun hideKeyboard() {
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(nameEditText.windowToken, 0)
    }

    /**
     * Implemented by the host activity or target fragment to receive the submitted name when no
     * request key is given.
     */
    interface NameResultListener {

        /**
         * Called when the name input dialog is closed.
         */
        fun onNameChosen(action: Int, name: String, itemIds: LongArray?, extras: Bundle?)
    }
}
