/*
 * Shows check boxes built from the "slct.arr" argument and reports the checked positions, mapped
 * through optional return values, to a ChoiceResultListener. onCreateView reads every argument,
 * sets the initial check states and, when "timed" is set, starts a CountdownHandler that ticks
 * once a second on remainingSeconds. OK and countdown expiry both call returnSelected and then
 * close. Cancel and onDestroy stop the countdown. The handler reaches the dialog only through a
 * WeakReference and drops a tick once the dialog is gone.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import java.lang.ref.WeakReference

/**
 * A multi-choice dialog that can automatically close after a countdown.
 */
class TimedMultiChoiceDialog : DialogFragment() {

    companion object

    private lateinit var listView: ListView
    private lateinit var autoCloseHint: TextView
    /**
     * Comes from the "action" argument and is echoed to the listener with the result.
     */
    private var action = 0
    /**
     * When set, it has the same length as the item names (checked in onCreateView) and maps each
     * position to the value reported for it.
     */
    private var returnValues: IntArray? = null

    private var countdownHandler: CountdownHandler? = null
    private var timed = false
    /**
     * Defaults to 10 unless the "startTime" argument is present. CountdownHandler decrements it
     * once per tick.
     */
    var remainingSeconds = 10
    /**
     * A format resource that receives remainingSeconds, and can be replaced through
     * "autoCloseResId".
     */
    private var autoCloseTextRes = R.string.auto_close_in_seconds

    /**
     * Adapter showing the selectable items as check boxes.
     */
    private class MultiChoiceAdapter(ctx: Context, items: Array<String>) : ArrayAdapter<String>(ctx, -1, items) {

        private val inflater = LayoutInflater.from(ctx)

        private class ViewHolder {
            lateinit var checkBox: CheckBox
        }

        /**
         * Reuses convertView and the ViewHolder kept in its tag, so findViewById runs only for
         * newly inflated rows. The item string becomes the check box label.
         */
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var convertView = view
            val vh: ViewHolder
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.multichoice_item, parent, false)
                vh = ViewHolder()
                vh.checkBox = convertView!!.findViewById(android.R.id.text1)
                convertView.tag = vh
            } else {
                vh = convertView.tag as ViewHolder
            }

            getItem(i)?.let { vh.checkBox.text = it }

            return convertView
        }
    }

    /**
     * For example, with remainingSeconds at 7 the resource is formatted with 7.
     */
    private fun getHintText(): String = getString(autoCloseTextRes, remainingSeconds)

    private class CountdownHandler(dlg: TimedMultiChoiceDialog) : Handler() {
        // Set by stopCountdown and checked at the start of every tick, so a message that is still
        // delivered does nothing.
        private var cancelled = false
        private val dialogRef = WeakReference(dlg)
        fun setCancelled(b: Boolean) {
            cancelled = b
        }

        // Starting from 10, the first tick arrives one second after creation and shows 9. The tick
        // that brings the value to 0 returns the selection and dismisses the dialog.
        // dismissAllowingStateLoss lets this run even after the state has been saved.
        override fun handleMessage(msg: Message) {
            if (cancelled) return
            val dlg = dialogRef.get() ?: return
            // Decrement remaining time
            dlg.remainingSeconds--
            if (dlg.remainingSeconds <= 0) {
                // Clears any queued tick so no tick runs after the dialog closes.
                removeMessages(0)
                dlg.returnSelected()
                dlg.dismissAllowingStateLoss()
            } else {
                // Update UI with the remaining seconds
                dlg.autoCloseHint.text = dlg.getHintText()
                sendEmptyMessageDelayed(0, 1000L)
            }
        }
    }

    /**
     * Unlike Cancel, this does not stop the countdown itself; that is left to onDestroy.
     */
    private fun onOkClicked(view: View) {
        returnSelected()
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        stopCountdown()
        dismiss()
    }

    /**
     * Stops the countdown.
     */
    private fun stopCountdown() {
        countdownHandler?.run {
            setCancelled(true)
            removeMessages(0)
        }
    }

    /**
     * Returns the selected items (or their return values) to the target fragment
     * or, if that is no listener, to the activity.
     */
    private fun returnSelected() {
        // The sparse array can hold positions that were unchecked, so only entries whose value is
        // true are kept. Its keys come in ascending order. Example: with names A, B, C, positions
        // 0 and 2 checked and returnValues [5, 7, 9], the result is [5, 9].
        val checked = listView.checkedItemPositions
        val selected = mutableListOf<Int>()
        for (i in 0 until checked.size()) {
            if (checked.valueAt(i)) {
                selected.add(checked.keyAt(i))
            }
        }
        val selectedArray = IntArray(selected.size)
        for (i in selectedArray.indices) {
            val rv = returnValues
            selectedArray[i] = if (rv == null) selected[i] else rv[selected[i]]
        }

        // The target fragment takes priority. If neither it nor the activity is a listener, the
        // result is dropped.
        if (targetFragment is ChoiceResultListener) {
            (targetFragment as ChoiceResultListener).onMultiChoiceResult(action, selectedArray)
        } else if (activity is ChoiceResultListener) {
            (activity as ChoiceResultListener).onMultiChoiceResult(action, selectedArray)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The arguments must exist and contain "slct.arr", otherwise IllegalStateException is
        // thrown.
        arguments ?: throw IllegalStateException("No arguments set!")
        check(arguments!!.containsKey("slct.arr")) { "No selectables given!" }

        timed = arguments!!.getBoolean("timed", false)

        if (arguments!!.containsKey("startTime")) {
            remainingSeconds = arguments!!.getInt("startTime", remainingSeconds)
        }

        if (arguments!!.containsKey("autoCloseResId")) {
            autoCloseTextRes = arguments!!.getInt("autoCloseResId")
        }

        action = arguments!!.getInt("action")

        val v = inflater.inflate(R.layout.timed_multichoice_dlg, container, false)

        if (arguments!!.containsKey("title")) {
            (v.findViewById<View>(R.id.title_tv) as TextView).text = arguments!!.getString("title")
        }

        listView = v.findViewById(R.id.lv)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        autoCloseHint = v.findViewById(R.id.auto_close_tv)
        if (timed) {
            autoCloseHint.text = getHintText()
        } else autoCloseHint.visibility = View.GONE

        // we build the names for selection from our arguments ...
        val sNames = arguments!!.getStringArray("slct.arr")!!
        // ... and return values
        if (arguments!!.containsKey("slct.retvals.arr")) {
            val tmpArr = arguments!!.getIntArray("slct.retvals.arr")
            // A missing array, or one whose length differs from the names, throws
            // IllegalArgumentException.
            require(tmpArr != null && tmpArr.size == sNames.size) { "return values not valid!" }
            returnValues = tmpArr
        }
        listView.adapter = MultiChoiceAdapter(requireContext(), sNames)
        // We check if there are any preselected items
        if (arguments!!.containsKey("slct.states.arr")) {
            val sStates = arguments!!.getBooleanArray("slct.states.arr")!!
            // Only the first min(names, states) positions are set. With 4 names and 2 states,
            // items 2 and 3 keep their default unchecked state.
            val selMax = sNames.size.coerceAtMost(sStates.size)
            for (i in 0 until selMax) {
                listView.setItemChecked(i, sStates[i])
            }
        } else {
            // No states were given, we want ALL selections checked by default.
            for (i in sNames.indices) listView.setItemChecked(i, true)
        }

        // The first item is always checked
        listView.setItemChecked(0, true)

        // Fill the "OK" button text ...
        val btPos = v.findViewById<Button>(R.id.ok_button).apply {
            text = if (arguments!!.containsKey("bt.pos.txt")) {
                arguments!!.getString("bt.pos.txt")
            } else getString(R.string.ok)
        }
        // ... and set the callbacks
        btPos.setOnClickListener { onOkClicked(it) }
        v.findViewById<Button>(R.id.cancel_button).setOnClickListener { onCancelClicked(it) }

        if (timed) {
            // Created only in timed mode; the first tick is posted one second from now.
            countdownHandler = CountdownHandler(this).also {
                it.sendEmptyMessageDelayed(0, 1000L)
            }
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no tick touches the views after destruction.
        stopCountdown()
    }
}
