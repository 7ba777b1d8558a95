package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Base of the charts: the chart content ([drawContent]) is drawn into a bitmap of the view's size
 * and only drawn again after [setSthChanged] marked it changed; subclasses draw their live parts
 * (markers, labels) after calling super.onDraw.
 */
abstract class AbstractChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var contentBitmap: Bitmap? = null
    private var sthChanged = true

    /**
     * Marks the content as changed, so the next onDraw draws it again.
     */
    fun setSthChanged(changed: Boolean) {
        sthChanged = changed
    }

    protected abstract fun drawContent(canvas: Canvas)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        var bmp = contentBitmap
        if (bmp == null || bmp.width != width || bmp.height != height) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            contentBitmap = bmp
            sthChanged = true
        }
        if (sthChanged) {
            bmp.eraseColor(0)
            drawContent(Canvas(bmp))
            sthChanged = false
        }
        canvas.drawBitmap(bmp, 0f, 0f, null)
    }
}
