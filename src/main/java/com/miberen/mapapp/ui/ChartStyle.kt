package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import com.miberen.mapapp.R

/**
 * Sizes and paints of a chart. The paddings (room for the axis labels) come from the view's
 * android:padding* attributes when the layout sets them, otherwise from the chart dimens.
 */
class ChartStyle(ctx: Context, attrs: AttributeSet?) {

    private val res = ctx.resources

    val paddingLeft: Float
    val paddingTop: Float
    val paddingRight: Float
    val paddingBottom: Float

    val tickLength = res.getDimension(R.dimen.chart_tick_length)
    val xLabelGap = res.getDimension(R.dimen.chart_label_gap)
    val yLabelGap = res.getDimension(R.dimen.chart_label_gap)

    /**
     * The height of the band between 0 and the lowest value of a chart that does not start at 0.
     */
    val zeroBandHeight = res.getDimension(R.dimen.chart_zero_band_height)

    val markerCircleRadius = res.getDimension(R.dimen.chart_marker_radius)

    val showYLabels = true

    val bgColor = Color.WHITE

    val axisPaint = Paint().apply {
        isAntiAlias = true
        color = Color.DKGRAY
        style = Paint.Style.STROKE
        strokeWidth = res.getDimension(R.dimen.chart_axis_width)
    }

    private val gridPaint = Paint().apply {
        isAntiAlias = true
        color = Color.GRAY
        style = Paint.Style.STROKE
        val dash = res.getDimension(R.dimen.chart_tick_length)
        pathEffect = DashPathEffect(floatArrayOf(dash, dash), 0f)
    }

    val labelPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        textSize = res.getDimension(R.dimen.chart_label_text_size)
    }

    val noDataPaint = Paint().apply {
        isAntiAlias = true
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = res.getDimension(R.dimen.chart_label_text_size)
    }

    init {
        val a = ctx.obtainStyledAttributes(attrs, PADDING_ATTRS)
        paddingLeft = a.getDimension(0, res.getDimension(R.dimen.chart_padding_left))
        paddingTop = a.getDimension(1, res.getDimension(R.dimen.chart_padding_top))
        paddingRight = a.getDimension(2, res.getDimension(R.dimen.chart_padding_right))
        paddingBottom = a.getDimension(3, res.getDimension(R.dimen.chart_padding_bottom))
        a.recycle()
    }

    /**
     * A dashed helper line from x1|y1 to x2|y2.
     */
    fun drawGridLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(x1, y1, x2, y2, gridPaint)
    }

    companion object {
        private val PADDING_ATTRS = intArrayOf(
            android.R.attr.paddingLeft, android.R.attr.paddingTop, android.R.attr.paddingRight, android.R.attr.paddingBottom
        )
    }
}
