/*
 * Pairs a DirectionView with an image icon in the bottom-left corner and gives that icon to the
 * DirectionView as its sourceIndicatorView. The DirectionView can then switch the drawable when
 * the heading source changes.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * Container for views to display a direction.
 */
class CDirectionView(context: Context, attrs: AttributeSet) : BaseCompassView(context, attrs, setCompoundDrawablePaddings = false, compoundDrawables = true) {

    init {
        // The compass drawable matches DirectionView's starting heading source, MAG_SENSOR. The
        // icon is only replaced once a different source arrives.
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass))
        (valueView as DirectionView).sourceIndicatorView = bottomLeftIconView
    }

    override fun copyStateFrom(src: View) {
        super.copyStateFrom(src)

        // Casts to Copyable, which DirectionView implements.
        if (src is CDirectionView) {
            (valueView as Copyable).copyStateFrom(src.valueView)
        }
    }

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): ImageView {
        return createImageIconView(context, attrs, defStyleAttr)
    }

    override fun createValueView(context: Context, attrs: AttributeSet?): DirectionView {
        return DirectionView(context, attrs)
    }
}
