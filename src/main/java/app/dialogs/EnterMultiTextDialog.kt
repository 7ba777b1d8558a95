/*
 * Builds an AlertDialog with one text field per hint given in the arguments and returns the
 * trimmed texts when the user confirms. Fields can be prefilled and sized one by one.
 * onCreateDialog reads the arguments into fields, inflates one input item per hint and collects
 * its EditText into editTexts, whose order gives the index of every returned text. The positive
 * button and the IME Done action on the last field both end in onConfirm, which picks one delivery
 * route. onSaveInstanceState stores the current texts and the focused index, and onCreateDialog
 * reads them back when the dialog is recreated.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputLayout
import android.view.View

/**
 * Dialog to enter several texts. The dialog title is passed in the "title" argument, the hints
 * of the text fields in the "text.hints" argument. After the user confirms, the entered texts are
 * delivered as "names" via a fragment result, a listener or the target's onActivityResult(...).
 */
class EnterMultiTextDialog : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Receives the texts in field order, plus a bundle that holds only the item id and parcelable
     * passed in, if any. The first argument is the "action" argument when the activity implements
     * this, but the target request code when the target fragment does.
     */
    interface EnterMultiTextListener {
        /**
         * Called when texts got entered.
         */
        fun onTextsEntered(action: Int, texts: Array<String>, data: Bundle)
    }

    /**
     * When set from the "reqKey" argument, results go only through the parent fragment manager
     * under this key, and no listener is called.
     */
    private var reqKey: String? = null
    /**
     * hasItemId and hasParcel record whether the arguments held these keys, so onConfirm copies
     * them back only when given; an itemId of 0 alone could not tell a missing id from a real one.
     */
    private var hasItemId = false
    private var itemId = 0L
    private var hasParcel = false
    private var parcel: Parcelable? = null
    /**
     * Stays -1 only when there are no arguments, because getInt gives 0 for a missing "action"
     * key.
     */
    private var action = -1
    /**
     * Index from the "focused" argument of the field to select and focus in onActivityCreated; -1,
     * or an index past the last field, falls back to the first field.
     */
    private var focusedIndex = -1

    /**
     * Filled in onCreateDialog in hint order; the same index addresses the returned text, the
     * saved suggestion and the saved focus.
     */
    private val editTexts = ArrayList<EditText>()

    /**
     * On confirmed the entered text.
     */
    private fun onConfirm() {
        // Without an attached activity nothing is delivered and the dialog stays open.
        val activity = activity ?: return

        hideKeyboard()
        val texts = Array(editTexts.size) { "" }
        for (i in editTexts.indices) {
            // Texts are trimmed only on delivery: "  Home " becomes "Home", while saved state
            // keeps the untrimmed text.
            texts[i] = editTexts[i].text.toString().trim()
        }

        // The returned bundle only echoes back what was passed in, so the receiver can tell which
        // item the texts belong to.
        val ret = Bundle()
        if (hasItemId) ret.putLong("ret.itemId", itemId)
        if (hasParcel) ret.putParcelable("ret.parc", parcel)

        // Exactly one route is used, in this priority: reqKey fragment result, then the activity,
        // then the target fragment. "names" is put into the bundle only here and in the Intent,
        // because listeners get the array as a separate argument.
        if (reqKey != null) {
            ret.putStringArray("names", texts)
            parentFragmentManager.setFragmentResult(reqKey!!, ret)
        } else if (activity is EnterMultiTextListener) {
            activity.onTextsEntered(action, texts, ret)
        } else {
            targetFragment?.also {
                if (it is EnterMultiTextListener) {
                    // Passes targetRequestCode, not action.
                    it.onTextsEntered(targetRequestCode, texts, ret)
                } else {
                    // Used for a target that is no listener: the bundle extras plus "names" go
                    // into an Intent, with action as the request code.
                    val result = Intent().apply {
                        putExtras(ret)
                        putExtra("names", texts)
                    }
                    it.onActivityResult(action, Activity.RESULT_OK, result)
                }
            }
        }
        // Reached in every route, even when there is no target and nothing was delivered.
        dismiss()
    }

    private fun hideKeyboard() {
        if (editTexts.isNotEmpty()) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow((editTexts.first() as EditText).windowToken, 0)
        }
    }

    private fun onPositiveClicked(di: DialogInterface, i: Int) {
        onConfirm()
    }

    /**
     * Cancel delivers nothing; it only hides the keyboard and closes the dialog.
     */
    private fun onNegativeClicked(di: DialogInterface, i: Int) {
        hideKeyboard()
        dialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (editTexts.isNotEmpty()) {
            // Runs after the fields exist; focusedIndex is checked against the size so that an
            // out-of-range index falls back to the first field.
            var focused = if (focusedIndex != -1 && focusedIndex < editTexts.size) editTexts[focusedIndex] else editTexts.first() as EditText
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // Selecting all means typing replaces a prefilled value instead of appending to it.
            focused?.selectAll()
            focused?.requestFocus()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = this.arguments
        if (args != null) {
            action = args.getInt("action")
            reqKey = args.getString("reqKey")
            if (args.containsKey("ret.itemId")) {
                itemId = args.getLong("ret.itemId")
                hasItemId = true
            }
            if (args.containsKey("ret.parc")) {
                parcel = args.getParcelable("ret.parc")
                hasParcel = true
            }
            if (args.containsKey("focused")) focusedIndex = args.getInt("focused")
            if (args.containsKey("title")) builder.setTitle(args.getString("title"))
        }

        val ll = getLayoutInflater()
        val dp16 = resources.getDimensionPixelSize(R.dimen.dialogPadding)
        val dialogRoot = LinearLayout(getContext())
        val layoutParams = WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogRoot.setPadding(dp16, dp16, dp16, dp16)
        dialogRoot.setLayoutParams(layoutParams)
        dialogRoot.orientation = LinearLayout.VERTICAL
        if (args != null && args.containsKey("text.hints")) {
            val hints = args.getStringArray("text.hints")
            // Saved texts take precedence over the "text.sugs" argument, so edits survive
            // recreation. Either array may be shorter than hints, and fields past its end start
            // empty.
            val sugs: Array<String>? = if (savedInstanceState != null && savedInstanceState.containsKey("text.sugs")) {
                savedInstanceState.getStringArray("text.sugs")
            } else if (args.containsKey("text.sugs")) {
                args.getStringArray("text.sugs")
            } else {
                null
            }
            // Optional line count per field; a missing entry or a value of 0 or less keeps the
            // settings from the item layout.
            val lines = if (args.containsKey("lines")) args.getIntArray("lines") else null

            if (hints != null) for ((i, hint) in hints.withIndex()) {
                // With attachToRoot true, inflate returns dialogRoot itself, so the lookups below
                // search every item added so far, not only the new one.
                val root = ll!!.inflate(R.layout.textInputItem, dialogRoot, true)

                // fresh ids, so the next inflated item is found by its layout id again
                val tilRoot = root.findViewById<TextInputLayout>(R.id.textInputLayout)
                tilRoot.id = View.generateViewId()
                val etVal = root.findViewById<EditText>(R.id.etText)
                etVal.id = View.generateViewId()
                tilRoot.hint = hint
                if (sugs != null && i < sugs.size) etVal.setText(sugs[i])

                if (lines != null && i < lines.size) {
                    val line = lines[i]
                    if (line > 0) {
                        // One line gives a single-line field capped at 32 characters; n lines give
                        // a multi-line field capped at 32 × n, so 3 lines allow 96 characters.
                        // Both capitalize words.
                        if (line == 1) {
                            etVal.isSingleLine = true
                            etVal.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
                            etVal.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        } else {
                            etVal.setLines(line)
                            etVal.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            etVal.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32 * line))
                        }
                        etVal.ellipsize = TextUtils.TruncateAt.END
                    }
                }
                etVal.setOnEditorActionListener(this)
                // Every field but the last offers Next; the last offers Done, which onEditorAction
                // treats as confirm.
                etVal.imeOptions = if (i < hints.size - 1) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
                editTexts.add(etVal)
            }
        }
        builder.setView(dialogRoot)

        // Label comes from "bt.pos.txt" and defaults to the platform OK text.
        val positiveButtonText = if (args != null && args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(android.R.string.ok)
        builder.setPositiveButton(positiveButtonText) { di:DialogInterface, i:Int -> onPositiveClicked(di,i) }
        builder.setNegativeButton(android.R.string.cancel) { di:DialogInterface, i:Int -> onNegativeClicked(di,i) }

        // Focuses the saved field when its index is still valid, otherwise the first field;
        // onActivityCreated may move focus again afterwards.
        if (editTexts.size > 0) {
            if (savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                val idx = savedInstanceState.getInt("focus.index")
                if (idx in editTexts.indices) editTexts[idx].requestFocus()
            } else {
                editTexts[0].requestFocus()
            }
        }
        // Applies to the hosting activity's window; the dialog's own window gets the same mode in
        // onActivityCreated.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return builder.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done confirms. Returning false for other actions leaves Next to its default
        // handling, moving focus to the next field.
        val handled = actionId == EditorInfo.IME_ACTION_DONE
        if (handled) onConfirm()
        return handled
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the same key that onCreateDialog reads as suggestions; the focus index is
        // written only when some field has focus.
        val sugs = Array(editTexts.size) { "" }
        var focusedIdx = -1
        for ((i, et) in editTexts.withIndex()) {
            sugs[i] = et.text.toString()
            if (et.hasFocus()) focusedIdx = i
        }
        outState.putStringArray("text.sugs", sugs)
        if (focusedIdx != -1) outState.putInt("focus.index", focusedIdx)
    }
}
