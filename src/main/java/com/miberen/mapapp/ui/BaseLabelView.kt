package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Color
import kotlin.math.max

/** The route walk screen names the chart marker this way. */
typealias LoadingIndicator = BaseLabelView

/**
 * A marker on a chart: a point (x = distance, y = value) with a text label drawn next to it.
 */
class BaseLabelView(ctx: Context, x: Float, y: Float) {

    var xValue = x
        private set

    var yValue = y
        private set

    /**
     * Only active markers are drawn.
     */
    var isActive = true

    val labelPainter = TextLabel(ctx, color = Color.WHITE, bgColor = Color.DKGRAY, vAlign = VerticalAlign.TOP)

    /**
     * Room the label needs beside its point: the larger of its width and height, with padding.
     */
    val labelSize: Float
        get() {
            val t = labelPainter.text ?: return 0f
            val p = labelPainter.textPaint
            return max(p.measureText(t), p.textSize) + 2 * labelPainter.padding
        }

    fun setVisible(visible: Boolean) {
        isActive = visible
    }

    fun update(x: Float, y: Float, text: String) {
        xValue = x
        yValue = y
        labelPainter.setText(text)
    }
}
