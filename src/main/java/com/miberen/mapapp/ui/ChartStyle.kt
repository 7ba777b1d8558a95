package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

/**
 * Sizes and paints of a chart: the room around the plot (left for the y labels, bottom for the x
 * labels), axis ticks and label gaps, and the paints of axes, grid lines, labels and the "no data"
 * text.
 */
class ChartStyle(context: Context, attrs: AttributeSet?) {

    private val dm = context.resources.displayMetrics

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, dm)

    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, dm)

    val paddingLeft = dp(44f)
    val paddingRight = dp(8f)
    val paddingTop = dp(8f)
    val paddingBottom = dp(22f)

    /**
     * Height of the band between elevation 0 and the lowest value when the chart is zero based.
     */
    val zeroBandHeight = dp(10f)

    val tickLength = dp(4f)
    val xLabelGap = dp(2f)
    val yLabelGap = dp(2f)
    val markerCircleRadius = dp(5f)

    var showYLabels = true

    var bgColor = Color.TRANSPARENT

    val axisPaint = Paint().apply {
        isAntiAlias = true
        color = Color.DKGRAY
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
    }

    private val gridPaint = Paint().apply {
        isAntiAlias = true
        color = Color.GRAY
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
        pathEffect = DashPathEffect(floatArrayOf(dp(3f), dp(3f)), 0f)
    }

    val labelPaint = Paint().apply {
        isAntiAlias = true
        color = Color.DKGRAY
        textSize = sp(11f)
    }

    val noDataPaint = Paint().apply {
        isAntiAlias = true
        color = Color.GRAY
        textSize = sp(14f)
        textAlign = Paint.Align.CENTER
    }

    /**
     * Draws a dashed grid line from x1|y1 to x2|y2.
     */
    fun drawGridLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(x1, y1, x2, y2, gridPaint)
    }
}
