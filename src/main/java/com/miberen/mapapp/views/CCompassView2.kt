/*
 * Like CCompassView, but with compound drawable paddings turned on and a Compass2ValueView as the
 * value view. The compass drawable is set in the secondary constructor's body, after the base
 * constructor has built the icon.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * @see CCompassView
 */
class CCompassView2 : BaseCompassView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, setCompoundDrawablePaddings = true, compoundDrawables = true) {
        // Skipped when the base created no bottom-left icon.
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass))
    }

    override fun copyStateFrom(src: View) {
        super.copyStateFrom(src)

        // Copies value state only from another CCompassView2; the cast matches what
        // createValueView returns.
        if (src is CCompassView2) {
            (valueView as Compass2ValueView).copyStateFrom(src.valueView)
        }
    }

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): ImageView {
        return createImageIconView(context, attrs, defStyleAttr)
    }

    override fun createValueView(context: Context, attrs: AttributeSet?): Compass2ValueView {
        return Compass2ValueView(context, attrs)
    }
}
