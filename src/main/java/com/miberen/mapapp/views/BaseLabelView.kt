package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Container for a text value; the bottom-left view is a text (e.g. the location provider) when
 * [bottomLeftIsText], else an image.
 */
open class BaseLabelView(
    ctx: Context,
    attrs: AttributeSet?,
    setCompoundDrawablePaddings: Boolean,
    private val bottomLeftIsText: Boolean
) : BaseValueView(ctx, attrs, setCompoundDrawablePaddings) {

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): View? {
        return if (bottomLeftIsText) createTextIconView(context, attrs, defStyleAttr) else createImageIconView(context, attrs, defStyleAttr)
    }
}
