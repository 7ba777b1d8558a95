package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.min

/**
 * List thumbnail that can be checked; a checked one is drawn with a round check mark over it.
 */
class SelectableImageView(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {

    val imageView = ImageView(ctx)

    var isChecked = false
        set(value) {
            field = value
            invalidate()
        }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x33, 0x99, 0xcc) }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setWillNotDraw(false)
    }

    fun setImageBitmap(bm: Bitmap?) {
        imageView.setImageBitmap(bm)
    }

    fun setImageResource(resId: Int) {
        imageView.setImageResource(resId)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!isChecked) return
        val r = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, r, circlePaint)
        checkPaint.strokeWidth = r / 5f
        canvas.drawLine(cx - r / 2f, cy, cx - r / 8f, cy + r / 3f, checkPaint)
        canvas.drawLine(cx - r / 8f, cy + r / 3f, cx + r / 2f, cy - r / 3f, checkPaint)
    }
}
