/*
 * A container with a SpeedGaugeView as its value view and an image icon view, with compound
 * drawable paddings turned off.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class CSpeedometerView : BaseCompassView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, setCompoundDrawablePaddings = false)

    override fun copyStateFrom(src: View) {
        super.copyStateFrom(src)

        // Copies gauge state only from another CSpeedometerView; the cast holds because
        // createValueView returns a SpeedGaugeView.
        if (src is CSpeedometerView) {
            (valueView as SpeedGaugeView).copyStateFrom(src.valueView)
        }
    }

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): ImageView {
        return createImageIconView(context, attrs, defStyleAttr)
    }

    override fun createValueView(context: Context, attrs: AttributeSet?): SpeedGaugeView {
        return SpeedGaugeView(context, attrs)
    }
}
