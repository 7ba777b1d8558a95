/*
 * Builds the route style preference screen from R.xml.routeStylePreferences. For the colour key it
 * shows a ColorPickerDialog instead of the default dialog, seeded with the stored colour and the
 * default route colour. The picked colour is saved, the palette preference is redrawn and the host
 * activity redraws the route. The fragment must be hosted by V11RouteStylePreferenceActivity,
 * because onColorSelected casts its activity to that type.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import app.geo.DialogHelper
import app.prefs.SummaryPreferenceFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPickerDialog
import colorpicker.ColorSelectListener

class V11RouteStylePreferenceFragment : SummaryPreferenceFragment(), ColorSelectListener {

    override fun onColorSelected(selectedColor: Int) {
        val pm = preferenceManager
        // Stored under the same key that onDisplayPreferenceDialog reads as the preselected
        // colour.
        pm.sharedPreferences?.edit()?.putInt("pref_route_style_color", selectedColor)?.apply()
        val colorPref = pm.findPreference<ColorPalettePreference>("pref_route_style_color")
        colorPref?.refreshColor()

        val activity = activity as V11RouteStylePreferenceActivity
        activity.refreshRoute()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.routeStylePreferences)
        val ps = preferenceScreen

        updateSummaries(ps)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_route_style_color") {
            val ctx = requireContext()
            val pm = preferenceManager
            val prefs = pm.sharedPreferences
            val cpd = ColorPickerDialog()
            val args = Bundle()
            args.putInt("colorpalette", R.array.routeColorPalette)
            prefs?.also {
                // -1 marks an unset value, so a stored colour equal to -1, which as an ARGB int is
                // opaque white, is not preselected.
                val selColor = it.getInt(preference.key, -1)
                if (selColor != -1) args.putInt("selected_color", selColor)
            }
            args.putInt("def_color", ContextCompat.getColor(ctx, R.color.defaultRouteColor))
            cpd.arguments = args
            // The picker targets this fragment, which implements ColorSelectListener.
            cpd.setTargetFragment(this, 0)
            DialogHelper.showDialog(this, cpd)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
