package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.ScreenHelper

/**
 * Progress with the message from argument "msg", shown in a container or as a dialog. "prg_ind"
 * (default true) makes the bar indeterminate, "bg_scrim" is a background colour, and with
 * "lck_or" the screen orientation stays locked while the fragment is shown.
 */
class ProgressMessageFragment : DialogFragment() {

    private val lockOrientation: Boolean
        get() = arguments?.getBoolean("lck_or", false) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val args = arguments
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        // Touches do not reach the views below the progress.
        root.isClickable = true
        if (args != null && args.containsKey("bg_scrim")) root.setBackgroundColor(args.getInt("bg_scrim"))
        root.addView(ProgressBar(ctx).apply { isIndeterminate = args?.getBoolean("prg_ind", true) ?: true })
        args?.getString("msg")?.let { msg ->
            root.addView(TextView(ctx).apply {
                gravity = Gravity.CENTER
                text = msg
            })
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        if (lockOrientation) ScreenHelper.applyOrientation(activity, true)
    }

    override fun onPause() {
        if (lockOrientation) ScreenHelper.applyOrientation(activity, false)
        super.onPause()
    }
}
