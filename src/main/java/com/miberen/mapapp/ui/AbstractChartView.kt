package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Base of the charts: the chart content ([drawContent]) is drawn into a cached bitmap, which is
 * drawn again as it is until [setSthChanged] marks the content as changed. What a subclass draws
 * after `super.onDraw` (markers, labels) is drawn on every frame.
 */
abstract class AbstractChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var sthChanged = true

    private var cache: Bitmap? = null

    /**
     * Marks the content as changed (or not); a change redraws the view.
     */
    fun setSthChanged(changed: Boolean) {
        sthChanged = changed
        if (changed) postInvalidate()
    }

    /**
     * Draws the chart content in view coordinates.
     */
    protected abstract fun drawContent(canvas: Canvas)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cache = null
        sthChanged = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        var bmp = cache
        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            cache = bmp
            sthChanged = true
        }
        if (sthChanged) {
            bmp!!.eraseColor(0)
            drawContent(Canvas(bmp))
            sthChanged = false
        }
        canvas.drawBitmap(bmp!!, 0f, 0f, null)
    }
}
