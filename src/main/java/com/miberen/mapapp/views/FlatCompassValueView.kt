package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.geo.DistanceFormatter
import model.LocationUpdate

/**
 * Compass as a horizontal scale moving with the heading (90 degrees across the view); a marker
 * shows the course to an active destination.
 */
class FlatCompassValueView(ctx: Context, attrs: AttributeSet?) : BaseSensorView(ctx, attrs, false), Copyable {

    private var heading = 0f
    private var course = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GREEN }

    override fun setCourseToDestination(degrees: Float) {
        course = degrees
    }

    override fun setDistanceLabel(distance: DistanceFormatter) {}

    override fun setOrientation(orientation: LocationUpdate) {
        heading = orientation.heading()
    }

    override fun copyStateFrom(src: View) {
        if (src is FlatCompassValueView) {
            heading = src.heading
            course = src.course
            setTargetActive(src.hasActiveTarget)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pxPerDeg = width / 90f
        val cx = width / 2f
        paint.textSize = height / 3f
        paint.strokeWidth = height / 30f
        val first = ((heading - 45f) / 15f).toInt() - 1
        for (i in first..first + 8) {
            val deg = i * 15
            val x = cx + (deg - heading) * pxPerDeg
            val d = ((deg % 360) + 360) % 360
            if (d % 90 == 0) {
                canvas.drawText(arrayOf("N", "E", "S", "W")[d / 90], x, height * 0.5f, paint)
            } else {
                canvas.drawText(d.toString(), x, height * 0.4f, paint.apply { textSize = height / 5f })
                paint.textSize = height / 3f
            }
            canvas.drawLine(x, height * 0.7f, x, height.toFloat(), paint)
        }
        canvas.drawLine(cx, 0f, cx, height * 0.15f, paint)
        if (hasActiveTarget) {
            var diff = (course - heading) % 360f
            if (diff > 180f) diff -= 360f
            if (diff < -180f) diff += 360f
            val x = (cx + diff * pxPerDeg).coerceIn(0f, width.toFloat())
            canvas.drawCircle(x, height * 0.85f, height / 10f, targetPaint)
        }
    }
}
