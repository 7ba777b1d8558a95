package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.geo.DateFormatHelper

/**
 * Asks for the name, activity and description of the recorded track and saves it through the
 * host [TrackingServiceActivity]; its discard button stops the recording and asks whether the
 * track is to be deleted. The argument "hide_dscrd_bt" hides the discard button.
 */
class TrackHelpDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val pad = (16 * resources.displayMetrics.density).toInt()

        val etName = EditText(act).apply {
            // the name field's id of the track edit dialog, so the field can be found by it
            id = R.id.etTrackName
            setSingleLine()
            setHint(R.string.name)
            // The date and time of now is offered as name.
            setText(DateFormatHelper.formatNow())
        }
        val etActivity = EditText(act).apply {
            setSingleLine()
            setHint(R.string.activity)
        }
        val etDesc = EditText(act).apply {
            setHint(R.string.description)
        }
        val form = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(etName)
            addView(etActivity)
            addView(etDesc)
        }

        val builder = AlertDialog.Builder(act)
            .setTitle(R.string.save_track)
            .setView(form)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = etName.text.toString().trim()
                    .ifEmpty { DateFormatHelper.formatNow() }
                // -1: the database assigns the id of the saved track.
                (act as? TrackingServiceActivity)?.startNamedTrack(
                    name, etActivity.text.toString().trim(), etDesc.text.toString().trim(), -1L
                )
            }
            .setNegativeButton(android.R.string.cancel, null)

        if (arguments?.getBoolean("hide_dscrd_bt", false) != true) {
            builder.setNeutralButton(R.string.discard) { _, _ ->
                (act as? TrackingServiceActivity)?.stopRecording()
            }
        }
        return builder.create()
    }
}
