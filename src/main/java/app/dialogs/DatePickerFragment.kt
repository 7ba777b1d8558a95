/*
 * Shows a date picker preset from the optional "data_ts" millisecond argument, falling back to the
 * current time, and hands the chosen day back to the target fragment. It does so through
 * onActivityResult with RESULT_OK and an Intent whose "data_ts" extra holds the new timestamp in
 * milliseconds.
 */
package app.dialogs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dataTS = if (arguments?.containsKey("data_ts") == true) {
            requireArguments().getLong("data_ts")
        } else {
            System.currentTimeMillis()
        }

        // Use the given timestamp (or the current date) as the default date in the picker
        val c = Calendar.getInstance()
        c.timeInMillis = dataTS
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        // With no target fragment the picked date is discarded.
        if (targetFragment == null) return

        // Starting from now keeps the current time of day; only year, month and day are replaced.
        val c = Calendar.getInstance()
        c[Calendar.YEAR] = year
        c[Calendar.MONTH] = month
        c[Calendar.DAY_OF_MONTH] = day

        val result = Intent()
        result.putExtra("data_ts", c.time.time)

        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, result)
    }
}
