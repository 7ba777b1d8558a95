package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.miberen.mapapp.view.HTTPLoadingImageView

/**
 * Image view that zooms with two fingers (1x..8x around the gesture focus) and can load its image
 * from an address.
 */
open class ScalableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : HTTPLoadingImageView(ctx, attrs) {

    interface ScaleListener {
        fun onScaleChanged(state: Float)
    }

    var scaleListener: ScaleListener? = null

    private var scale = 1f
    private val zoom = Matrix()

    private val detector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val newScale = (scale * d.scaleFactor).coerceIn(1f, 8f)
            val f = newScale / scale
            scale = newScale
            zoom.postScale(f, f, d.focusX, d.focusY)
            if (scale == 1f) zoom.reset()
            showZoom()
            scaleListener?.onScaleChanged(scale)
            return true
        }
    })

    private fun showZoom() {
        val base = Matrix()
        val d = drawable
        if (d != null && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            val fit = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
            base.setScale(fit, fit)
            base.postTranslate((width - d.intrinsicWidth * fit) / 2f, (height - d.intrinsicHeight * fit) / 2f)
        }
        base.postConcat(zoom)
        scaleType = ScaleType.MATRIX
        imageMatrix = base
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (scaleType == ScaleType.MATRIX) showZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // All touches are taken so the gesture sees every pointer.
        detector.onTouchEvent(event)
        return true
    }
}
