package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import app.geo.DistanceFormatter

/**
 * Draws a distance centred at the bottom of a view (android:textColor, android:textSize).
 */
class DistanceRenderer(private val ctx: Context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TextView(ctx).currentTextColor
        textAlign = Paint.Align.CENTER
    }
    private var textSize = 0f

    fun readAttributes(attrs: AttributeSet) {
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor))
        textSize = a.getDimension(0, 0f)
        paint.color = a.getColor(1, paint.color)
        a.recycle()
    }

    fun draw(canvas: Canvas, distance: DistanceFormatter, width: Int, height: Int) {
        // Without a set size the text takes a fifth of the height.
        paint.textSize = if (textSize > 0f) textSize else height / 5f
        canvas.drawText(distance.format(ctx), width / 2f, height - paint.descent(), paint)
    }
}
