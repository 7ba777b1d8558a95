package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import model.BoundingBox

/**
 * Dialog to enter an area as north, east, south and west bounds (decimal degrees). The chosen box
 * goes to the target fragment when it is a [BoundingBoxListener], and as fragment result "bbox"
 * under the request key given as argument "reqKey".
 */
class AreaChooserFragment : DialogFragment() {

    interface BoundingBoxListener {
        fun onBoundingBoxSelected(w: BoundingBox)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val layout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val fields = listOf("N", "E", "S", "W").map { hintText ->
            EditText(ctx).apply {
                hint = hintText
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                layout.addView(this)
            }
        }
        return AlertDialog.Builder(ctx)
            .setView(layout)
            .setPositiveButton(R.string.ok) { _, _ ->
                val v = fields.map { it.text.toString().trim().toDoubleOrNull() }
                if (v.all { it != null }) onSelected(BoundingBox(v[0]!!, v[1]!!, v[2]!!, v[3]!!))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private fun onSelected(bbox: BoundingBox) {
        @Suppress("DEPRECATION")
        (targetFragment as? BoundingBoxListener)?.onBoundingBoxSelected(bbox)
        arguments?.getString("reqKey")?.let { setFragmentResult(it, bundleOf("bbox" to bbox)) }
    }
}
