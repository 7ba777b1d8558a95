/*
 * Shows a dialog for picking a date range, with a start and an end text view that each open a
 * DatePickerFragment when tapped. Each picker is seeded with startTs or endTs and sends its choice
 * back through onActivityResult; the request code tells which view receives the formatted date. On
 * OK, the text in both views is parsed back into timestamps and passed to the target fragment's
 * onActivityResult with this dialog's target request code. The text views hold the range being
 * edited, and onCreate must run before onCreateDialog because dateUtils is created there.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.DateFormatHelper
import com.miberen.mapapp.R

class DateRangeDialog : DialogFragment() {

    companion object

    private lateinit var tvDateStart: TextView
    private lateinit var tvDateEnd: TextView
    /**
     * Initial start of the range, read from the "start_ts" argument and 0 when absent; it sets the
     * first display and seeds the start picker.
     */
    private var startTs: Long = 0L
    private var endTs: Long = 0L
    private lateinit var dateUtils: DateFormatHelper

    /**
     * Passes startTs under "data_ts" and makes this dialog the target with request code 169, so
     * the picked value returns to onActivityResult and is shown in the start view.
     */
    private fun onStartDateClicked(v: View) {
        val dateDlg = DatePickerFragment()
        val args = Bundle()
        args.putLong("data_ts", startTs)
        dateDlg.arguments = args
        dateDlg.setTargetFragment(this@DateRangeDialog, 169)
        dateDlg.show(parentFragmentManager, "datepicker")
    }

    /**
     * Same flow as the start picker, but request code 170 sends the result to the end view.
     */
    private fun onEndDateClicked(v: View) {
        val dateDlg = DatePickerFragment()
        val args = Bundle()
        args.putLong("data_ts", endTs)
        dateDlg.arguments = args
        dateDlg.setTargetFragment(this@DateRangeDialog, 170)
        dateDlg.show(parentFragmentManager, "datepicker")
    }

    /**
     * Reads the text views rather than startTs/endTs, so dates picked in this dialog are what gets
     * sent; with no target fragment set, nothing is delivered.
     */
    private fun onRangeConfirmed(di: DialogInterface, i: Int) {
        targetFragment?.let { frag ->
            val data = Intent()
            data.putExtra("start_ts", readTimestamp(tvDateStart))
            data.putExtra("end_ts", readTimestamp(tvDateEnd))
            frag.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }
    }

    /**
     * Only works on text in the form produced by showTimestamp, since both go through the same
     * dateUtils.
     */
    private fun readTimestamp(tv: TextView): Long = dateUtils.parse(tv.text.toString())

    private fun showTimestamp(tv: TextView, ts: Long) {
        tv.text = dateUtils.format(ts)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The picker returns its chosen time under the same "data_ts" key used to seed it.
            val ts = data!!.getLongExtra("data_ts", 0L)
            when (requestCode) {
                169 -> showTimestamp(tvDateStart, ts)
                170 -> showTimestamp(tvDateEnd, ts)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The elvis operator covers a missing arguments bundle, and getLong gives 0 for a missing
        // key.
        startTs = arguments?.getLong("start_ts") ?: 0L
        endTs = arguments?.getLong("end_ts") ?: 0L
        dateUtils = DateFormatHelper(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(
            R.layout.dialog_date_range, null, false
        )
        tvDateStart = view.findViewById(R.id.date_start)
        tvDateEnd = view.findViewById(R.id.date_end)

        // Fills both views before the dialog is shown, so OK can be pressed without opening a
        // picker.
        showTimestamp(tvDateStart, startTs)
        tvDateStart.setOnClickListener { onStartDateClicked(it) }
        showTimestamp(tvDateEnd, endTs)
        tvDateEnd.setOnClickListener { onEndDateClicked(it) }

        builder.setView(view)
        builder.setTitle("Specify a range")
        // This is the only button wired up; closing the dialog any other way sends no result.
        builder.setPositiveButton(android.R.string.ok) { di, i ->
            onRangeConfirmed(di, i)
        }
        return builder.create()
    }
}
