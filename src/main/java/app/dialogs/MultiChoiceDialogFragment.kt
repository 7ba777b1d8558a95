/*
 * Shows a checkable list built from the "slct.arr" labels. When the user confirms, it returns the
 * "action" code and either the checked positions or the values they map to. The result goes to the
 * target fragment if it implements ChoiceResultListener, and otherwise to the activity. Checks are
 * not tracked while the user clicks; they are read from the list view when the positive button is
 * pressed. Cancel closes the dialog without a callback.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class MultiChoiceDialogFragment : DialogFragment() {

    private var action: Int = 0
    private var returnValues: IntArray? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or a missing label array fail right away, before any dialog is built.
        val args = arguments ?: throw IllegalStateException("No arguments set!")
        if (!args.containsKey("slct.arr")) throw IllegalStateException("No selectables given!")

        // If "action" is absent, Bundle.getInt gives 0.
        action = args.getInt("action")
        val builder = AlertDialog.Builder(activity)

        val title = args.getString("title")
        if (args.containsKey("title")) {
            builder.setTitle(title)
        }

        val labels = args.getStringArray("slct.arr")

        if (args.containsKey("slct.retvals.arr")) {
            val values = args.getIntArray("slct.retvals.arr")
            // Return values must match the labels one to one, so position i returns values[i].
            if (values == null || values.size != labels!!.size) {
                throw IllegalArgumentException("return values not valid!")
            }
            returnValues = values
        }

        val labelsSz = labels!!.size

        val selectables = BooleanArray(labelsSz)
        if (args.containsKey("slct.states.arr")) {
            val states = args.getBooleanArray("slct.states.arr")!!
            val states_sz = states.size
            // Only the overlapping length is copied. For example, with 5 labels and 3 states, the
            // first 3 come from states and the last 2 stay unchecked.
            val min = if (labelsSz < states_sz) labelsSz else states_sz
            for (i in 0 until min) {
                selectables[i] = states[i]
            }
        } else {
            // With no states given, every item starts out checked.
            for (i in 0 until labelsSz) {
                selectables[i] = true
            }
        }

        builder.setMultiChoiceItems(labels, selectables) { _, _, _ ->
            // checked states are read from the list view when confirmed
        }

        val txt: String? = if (args.containsKey("bt.pos.txt")) {
            args.getString("bt.pos.txt")
        } else {
            getString(R.string.ok)
        }
        builder.setPositiveButton(txt) { dialogInterface, _ ->
            val checked = (dialogInterface as AlertDialog).listView.checkedItemPositions
            val tmpList = mutableListOf<Int>()
            val tmpLstSize = checked.size()
            for (j in 0 until tmpLstSize) {
                if (checked.valueAt(j)) {
                    tmpList.add(checked.keyAt(j))
                }
            }

            val arrSz = tmpList.size
            val retArray = IntArray(arrSz)

            // checked positions are mapped to the given return values, if any
            for (k in 0 until arrSz) {
                // For example, return values [10, 20, 30] with positions 0 and 2 checked give [10,
                // 30].
                retArray[k] = if (returnValues == null) tmpList[k] else returnValues!![tmpList[k]]
            }

            // If neither the target fragment nor the activity implements the listener, the result
            // is dropped.
            val target = targetFragment
            if (target != null && target is ChoiceResultListener) {
                target.onMultiChoiceResult(action, retArray)
            } else if (activity is ChoiceResultListener) {
                (activity as ChoiceResultListener).onMultiChoiceResult(action, retArray)
            }
        }

        // A null listener just dismisses the dialog, so no callback is sent.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    companion object {
        fun contains(cnts: IntArray?, value: Int): Boolean {
            if (cnts == null) {
                return false
            } else {
                for (e in cnts) {
                    if (e == value) {
                        return true
                    }
                }
                return false
            }
        }
    }
}
