package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Round button with a compass needle turned against the map heading. In north-up mode the
 * needle points straight up.
 */
class NorthUpButton(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var northUp = true
    private var heading = 0f
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val northPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val southPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val needle = Path()

    init {
        isClickable = true
    }

    fun setNorthUpMode(northUp: Boolean) {
        this.northUp = northUp
        invalidate()
    }

    fun setHeading(heading: Float) {
        this.heading = heading
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy)
        canvas.drawCircle(cx, cy, r, bgPaint)
        canvas.save()
        canvas.rotate(if (northUp) 0f else -heading, cx, cy)
        val w = r / 4f
        val l = r * 0.8f
        needle.rewind()
        needle.moveTo(cx, cy - l)
        needle.lineTo(cx + w, cy)
        needle.lineTo(cx - w, cy)
        needle.close()
        canvas.drawPath(needle, northPaint)
        needle.rewind()
        needle.moveTo(cx, cy + l)
        needle.lineTo(cx + w, cy)
        needle.lineTo(cx - w, cy)
        needle.close()
        canvas.drawPath(needle, southPaint)
        canvas.restore()
    }
}
