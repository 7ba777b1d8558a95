package com.miberen.mapapp.ui

import android.content.Context

/**
 * A marker on a chart: a point in chart values (x|y) with a text label. It is shown (active) once
 * it has a text, unless it is switched off (isActive = false).
 */
class BaseLabelView(ctx: Context, x: Float, y: Float) {

    var xValue = x
        private set

    var yValue = y
        private set

    val labelPainter = TextLabel(ctx)

    /**
     * The room the label takes next to its point: the padded width of its text.
     */
    var labelSize = 0f
        private set

    var isActive: Boolean = true
        get() = field && labelPainter.hasText

    fun update(x: Float, y: Float, text: String) {
        xValue = x
        yValue = y
        labelPainter.setText(text)
        labelSize = labelPainter.textPaint.measureText(text) + 2 * labelPainter.padding
    }
}
