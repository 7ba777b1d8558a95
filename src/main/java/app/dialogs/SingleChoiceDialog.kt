/*
 * Shows a list of strings from the arguments and reports the tapped position to the activity or
 * target fragment that implements ChoiceListener. The report also carries the action and an
 * optional Intent from the arguments. onCreateDialog reads all arguments, optionally applies a
 * custom theme and builds the list. onItemClicked delivers the choice and closes the dialog unless
 * the arguments say otherwise.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R

/**
 * General purpose single choice dialog.
 */
class SingleChoiceDialog : DialogFragment() {

    interface ChoiceListener {
        fun onChoiceSelected(action: Int, which: Int, data: Intent?)
    }

    private var action = 0
    private var returnData: Intent? = null
    /**
     * Set to false through "close_after_click" to keep the dialog open, so several taps can be
     * reported.
     */
    private var closeAfterClick = true


    private fun onItemClicked(activity: FragmentActivity?, parent: AdapterView<*>, v: View, position: Int, id: Long) {
        // The activity takes priority; when neither it nor the target implements ChoiceListener, a
        // tap does nothing and the dialog stays open.
        if (activity is ChoiceListener) {
            activity.onChoiceSelected(action, position, returnData)
            if (closeAfterClick) dialog?.dismiss()
        } else {
            targetFragment?.also { f ->
                if (f is ChoiceListener) {
                    f.onChoiceSelected(action, position, returnData)
                    if (closeAfterClick) dialog?.dismiss()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required; without them this throws.
        val args = this.arguments!!
        if (args.containsKey("action")) action = args.getInt("action")
        if (args.containsKey("returnData")) returnData = args.getParcelable("returnData")
        if (args.containsKey("close_after_click")) closeAfterClick = args.getBoolean("close_after_click")

        // A "cst.thm" theme id wraps the activity in a ContextThemeWrapper, and the inflater is
        // cloned into that context so the layout uses the theme too.
        val themeResId = if (args.containsKey("cst.thm")) args.getInt("cst.thm") else -1
        val ctx = if (themeResId == -1) context else ContextThemeWrapper(activity, themeResId)
        val b = AlertDialog.Builder(ctx)
        if (args.containsKey("title")) b.setTitle(args.getString("title"))
        // No click listener is set, so the negative button only closes the dialog.
        if (args.containsKey("bt.neg.txt")) b.setNegativeButton(args.getString("bt.neg.txt"), null)
        val view = layoutInflater.cloneInContext(ctx).inflate(R.layout.dlgSingleChoice, null)
        if (args.containsKey("info_text")) {
            val tv = view.findViewById<TextView>(R.id.tvInfo)
            tv.text = args.getString("info_text")
            tv.visibility = View.VISIBLE
        }
        // The content view is set only when "slct.arr" is present, so without it the info text is
        // not shown either.
        if (args.containsKey("slct.arr")) {
            val lv = view.findViewById<ListView>(R.id.listView)
            val values = args.getStringArray("slct.arr")!!
            val adapter = ArrayAdapter(ctx!!, android.R.layout.simple_list_item_1, values)
            lv.adapter = adapter
            b.setView(view)

            // The activity is captured once when the dialog is built and passed along with every
            // tap.
            val act = activity
            lv.onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id -> onItemClicked(act, parent, v, position, id) }
        }

        return b.create()
    }
}
