package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A label (android:text) with a value below it.
 */
open class LabelAndValueView(ctx: Context, attrs: AttributeSet?, inline: Boolean) : LinearLayout(ctx, attrs) {

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, false)

    private val labelView = TextView(ctx)
    private val valueView = TextView(ctx)

    var valueText: CharSequence?
        get() = valueView.text
        @JvmName("valueText")
        set(value) {
            valueView.text = value
        }

    init {
        orientation = if (inline) HORIZONTAL else VERTICAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        labelView.text = a.getText(0)
        a.recycle()
        addView(labelView)
        addView(valueView)
        if (inline) valueView.setPaddingRelative(valueView.textSize.toInt() / 2, 0, 0, 0)
    }

    fun setValueText(text: CharSequence?) {
        valueText = text
    }
}
