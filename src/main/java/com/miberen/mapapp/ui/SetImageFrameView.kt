package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Shows the image frame: its height follows its width by the aspect ratio (width / height).
 */
class SetImageFrameView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var aspectRatio = 1f

    private val paint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.BLUE }

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, (w / aspectRatio).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(2f, 2f, width - 2f, height - 2f, paint)
    }
}
