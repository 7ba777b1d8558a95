/*
 * A label whose base is told the bottom-left slot holds text, and whose createIconView supplies a
 * matching text icon view. Through @JvmOverloads, layout inflation can use the two-argument
 * constructor, with paddings defaulting to true.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * Label view with a [TextView] in the bottom-left corner.
 */
open class CLabelWithBottomLeftTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet?, setCompoundDrawablePaddings: Boolean = true) :
    BaseLabelView(ctx, attrs, setCompoundDrawablePaddings, bottomLeftIsText = true) {

    /**
     * Must return a TextView to agree with bottomLeftIsText = true.
     */
    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): TextView {
        return createTextIconView(context, attrs, defStyleAttr)
    }
}
