package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.ui.ElevationProfileView

/**
 * Full-width field with the elevation profile of the track as its value.
 */
class FullWidthValueView(ctx: Context) : BaseCompassView(ctx, null, setCompoundDrawablePaddings = true, compoundDrawables = false) {

    override fun copyStateFrom(src: View) {
        super.copyStateFrom(src)
        if (src is FullWidthValueView) {
            (valueView as ElevationProfileView).copyStateFrom(src.valueView)
        }
    }

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): View? = null

    override fun createValueView(context: Context, attrs: AttributeSet?): View = ElevationProfileView(context, attrs)
}
