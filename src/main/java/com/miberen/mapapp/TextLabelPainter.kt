package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import app.geo.ColorConverter
import app.geo.StringUtil
import kotlin.math.max

/**
 * Helper class for drawing labels.
 *
 */
class TextLabelPainter(ctx: Context) {
    private val textPaint: Paint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(R.dimen.textSize)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        style = Paint.Style.FILL
        strokeWidth = 0f
        color = Color.BLACK
    }

    /**
     * The resource width is kept as the lower bound that setTextSize never goes below.
     */
    private val outlineWidth: Float = ctx.resources.getDimension(R.dimen.outlineWidth)

    /**
     * Copies textPaint's settings once at construction. Later size changes must be applied to both
     * paints, as setTextSize does.
     */
    private val outlinePaint: Paint = Paint(textPaint).apply {
        style = Paint.Style.STROKE
        strokeWidth = outlineWidth
        color = Color.WHITE
    }

    /**
     * -1 means transliteration is off.
     */
    private var scriptIndex: Int = -1

    private fun transliterate(text: String): String {
        return if (scriptIndex != -1) {
            StringUtil.transliterate(text, scriptIndex, true)
        } else {
            text
        }
    }

    /**
     * Draw text at position x|y.
     *
     */
    fun drawText(canvas: Canvas, text: String, x: Float, y: Float) {
        val transliteratedText = transliterate(text)
        // The outline is drawn first so the fill covers its inner half and stays readable.
        canvas.drawText(transliteratedText, x, y, outlinePaint)
        canvas.drawText(transliteratedText, x, y, textPaint)
    }

    /**
     * measure text
     *
     */
    fun measureText(text: String, bounds: Rect): Rect {
        // Measures the raw text with textPaint. Neither transliteration nor outline width is taken
        // into account.
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds
    }

    /**
     * Returns the font size (in pixel).
     *
     */
    fun getTextSize() = textPaint.textSize

    /**
     * Set the script index of the device to transliterate to, or pass in -1 to
     * turn transliteration off.
     *
     */
    @Suppress("unused")
    fun setScriptIndex(d: Int) {
        scriptIndex = d
    }

    /**
     * Sets the color for the (optional) outline of the text.
     *
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setOutlineColor(color: Int) {
        // setTextColor overwrites this with the complement of the text color.
        outlinePaint.color = color
    }

    /**
     * Sets the outline width.
     *
     */
    @Suppress("unused")
    fun setOutlineWidth(width: Float) {
        outlinePaint.strokeWidth = width
    }

    /**
     * Sets the color to be used during draw.
     *
     */
    fun setTextColor(color: Int) {
        textPaint.color = color
        // The outline always contrasts with the new text color, replacing any earlier
        // setOutlineColor.
        setOutlineColor(ColorConverter.complementWithAlpha(color))
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
        outlinePaint.textSize = size
        // The outline is a tenth of the text size but never thinner than the resource width. For
        // example, size 40 gives 4 unless outlineWidth is larger.
        setOutlineWidth(max(outlineWidth, size / 10f))
    }
}
