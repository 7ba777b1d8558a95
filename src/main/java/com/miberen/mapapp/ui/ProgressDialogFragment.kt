package com.miberen.mapapp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * A dialog with a progress bar and a message while a task runs. Arguments: "msg" (the message) and
 * "prg_ind" (true for indeterminate progress, else a horizontal bar).
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val indeterminate = arguments?.getBoolean("prg_ind", true) ?: true
        val padding = (16 * ctx.resources.displayMetrics.density).toInt()

        val layout = LinearLayout(ctx)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        val progressBar = if (indeterminate) ProgressBar(ctx)
            else ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.isIndeterminate = indeterminate
        layout.addView(progressBar)
        val tvMessage = TextView(ctx)
        tvMessage.setPadding(padding, 0, 0, 0)
        tvMessage.text = arguments?.getString("msg")
        layout.addView(tvMessage, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        return AlertDialog.Builder(ctx).setView(layout).create()
    }
}
