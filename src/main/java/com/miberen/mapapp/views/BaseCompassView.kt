package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/**
 * Container for a drawn value (compass, direction, gauge, progress); subclasses create the value
 * view and an image (or no) icon.
 */
abstract class BaseCompassView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet?,
    setCompoundDrawablePaddings: Boolean,
    compoundDrawables: Boolean = true
) : BaseValueView(ctx, attrs, setCompoundDrawablePaddings, compoundDrawables) {

    override val bottomLeftIconView: ImageView?
        get() = super.bottomLeftIconView as ImageView?

    abstract override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): View?

    abstract override fun createValueView(context: Context, attrs: AttributeSet?): View
}
