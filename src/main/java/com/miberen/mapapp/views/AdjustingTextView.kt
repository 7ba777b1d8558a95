/*
 * Sets its own pixel text size from its width on every size change, dividing the width by
 * typicalTextLength, until any explicit setTextSize call turns that off. typicalTextLength is read
 * from the typicalTextLength styled attribute when present and otherwise stays 4.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.miberen.mapapp.R
import kotlin.math.floor

/**
 * [TextView]-implementation resizing the text-size according to its width.
 *
 */
class AdjustingTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    /**
     * Set by either public setTextSize overload and never reset here, so a caller's size wins over
     * all later width changes.
     */
    private var textSizeOverridden = false
    var typicalTextLength = 4
        private set

    init {
        if (attrs != null) applyStyledAttributes(attrs)
    }

    private fun applyStyledAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AdjustingTextView)
        if (array.hasValue(R.styleable.AdjustingTextView_typicalTextLength)) {
            typicalTextLength = array.getInt(R.styleable.AdjustingTextView_typicalTextLength, typicalTextLength)
        }
        array.recycle()
    }

    /**
     * Resize the font so the specified text fits in the text box.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!textSizeOverridden) {
            // Integer division happens before floor, so w=250 with length 4 gives 62 px. Calling
            // super keeps this automatic resize from setting textSizeOverridden.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, floor((w / typicalTextLength).toDouble()).toFloat())
        }
    }

    override fun setTextSize(size: Float) {
        textSizeOverridden = true
        super.setTextSize(size)
    }

    /**
     * Only stores the length; it takes effect at the next onSizeChanged.
     */
    fun setTypicalTextLenght(length: Int) {
        typicalTextLength = length
    }

    override fun setTextSize(unit: Int, size: Float) {
        textSizeOverridden = true
        super.setTextSize(unit, size)
    }
}
