package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.geo.ScreenHelper

/**
 * Indeterminate progress with the message from argument "msg". With "lck_or" set, the screen
 * orientation stays locked while the fragment is shown.
 */
class ProgressMessageFragment : Fragment() {

    private val lockOrientation: Boolean
        get() = arguments?.getBoolean("lck_or", false) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.isClickable = true
        root.addView(ProgressBar(ctx).apply { isIndeterminate = true })
        root.addView(TextView(ctx).apply {
            gravity = Gravity.CENTER
            text = arguments?.getString("msg")
        })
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
