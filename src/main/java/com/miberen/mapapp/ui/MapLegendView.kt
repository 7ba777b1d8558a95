package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Legend sample of a map feature in its style: a line of the feature's colour and width.
 */
class MapLegendView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    enum class Type { LINE }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.RED
        strokeWidth = 4 * resources.displayMetrics.density
    }

    var type = Type.LINE
        @JvmName("type") set

    var lineColor: Int
        @JvmName("lineColor") get() = paint.color
        @JvmName("lineColor")
        set(value) {
            paint.color = value
        }

    fun setType(type: Type) {
        this.type = type
    }

    fun getLineColor(): Int = lineColor

    fun setLineColor(color: Int) {
        lineColor = color
    }

    fun setLineWidth(width: Float) {
        paint.strokeWidth = width
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (type) {
            Type.LINE -> {
                val y = height / 2f
                val inset = paint.strokeWidth
                canvas.drawLine(inset, y, width - inset, y, paint)
            }
        }
    }
}
