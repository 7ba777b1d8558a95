/*
 * Shows a color palette as a dialog, configured from its fragment arguments. The palette view
 * reports back to this dialog as its listener, so a pick flows from the palette to the dialog to
 * the target fragment, and then the dialog closes.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import colorpicker.ColorSelectListener

/**
 * Dialog Fragment to display a list of colors to pick from.
 */
class ColorPickerDialog : DialogFragment(), ColorSelectListener {

    /**
     * If there is no target fragment, or it is not a ColorSelectListener, the color is dropped,
     * but the dialog still dismisses.
     */
    override fun onColorSelected(color: Int) {
        (targetFragment as? ColorSelectListener)?.onColorSelected(color)
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.dialogColorPalette, container, false)
        with(view.findViewById<ColorPaletteView>(R.id.colorPalette)) {
            displayMode = ColorPaletteView.DisplayMode.Circles
            colorSelectListener = this@ColorPickerDialog

            // Each of the three keys is optional; a missing key leaves that palette property as it
            // was.
            arguments?.let {
                if (it.containsKey("colorpalette")) {
                    colorPalette = it.getInt("colorpalette")
                }

                if(it.containsKey("selected_color")) {
                    selectedColor = it.getInt("selected_color")
                }

                if(it.containsKey("def_color")) {
                    defaultColor = it.getInt("def_color")
                }
            }
        }

        return view
    }

    companion object
}
