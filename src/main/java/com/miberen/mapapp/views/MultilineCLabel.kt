/*
 * A label whose value view is inflated from the multiline_clabel_value layout and then given the
 * base's valueColor. The root of that layout must be an AdjustingTextView, or the cast throws.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R

class MultilineCLabel(context: Context, attrs: AttributeSet?) : CLabelWithBottomLeftTextView(context, attrs) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        return (View.inflate(ctx, R.layout.multiline_clabel_value, null) as AdjustingTextView).apply {
            setTextColor(valueColor)
        }
    }

}
