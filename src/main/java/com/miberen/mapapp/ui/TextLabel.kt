/*
 * Draws one line of text as an anchored label and measures it when the text changes, so the base
 * class gets the padded half-sizes. draw paints the text with the start of its baseline at the
 * canvas origin.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import com.miberen.mapapp.R

/**
 * [AnchoredLabelBase] for text.
 */
class TextLabel(
        context: Context,
        text: String? = null,
        textSize: Float = context.resources.getDimension(R.dimen.labelTextSize),
        color: Int = Color.BLACK,
        bgColor: Int = Color.WHITE,
        hAlign: HorizontalAlign = HorizontalAlign.CENTER,
        vAlign: VerticalAlign = VerticalAlign.CENTER,
        padding: Float = context.resources.getDimension(R.dimen.labelPadding)
) : AnchoredLabelBase(context, bgColor, hAlign, vAlign, padding) {

    private val paint = TextPaint().apply {
        this.color = color
        this.isAntiAlias = true
        this.textSize = textSize
        textAlign = Paint.Align.LEFT
    }

    val textPaint: TextPaint
        get() = paint

    override var text: String? = null
        private set
    val bounds = Rect()

    /**
     * Null, empty or whitespace-only text counts as having no text.
     */
    override val hasText: Boolean
        get() {
            val t = text
            return !(t == null || t.isBlank())
        }

    init {
        if (text != null) setText(text)
    }

    fun setText(value: String?) {
        // Skips measuring again when the text is unchanged.
        if (this.text != null && this.text.equals(value)) {
            return
        }
        value?.run {
            measureText(value)
        }
        this.text = value
    }

    override fun measureText(text: String) {
        paint.getTextBounds(text, 0, text.length, bounds)
        // The padded size is the text bounds grown by the padding on every side; bounds of 40×12
        // with padding 4 give half-sizes of 24 and 10.
        paddedRect().apply {
            set(bounds)
            inset(-padding, -padding)
            halfWidth = width() / 2f
            halfHeight = height() / 2f
        }
    }

    /**
     * This does not measure again; measureText must run again for the padded size to match the new
     * size.
     */
    fun setTextSize(size: Float) {
        paint.textSize = size
    }

    override fun draw(canvas: Canvas) {
        text?.run {
            canvas.drawText(this, 0f, 0f, paint)
        }
    }
}
