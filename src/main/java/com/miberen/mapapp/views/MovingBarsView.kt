/*
 * Draws the last 24 pushed integers as bars, newest at the right edge, each scaled against the
 * largest value ever pushed. Values shift through a fixed-size list, so a new value pushes the
 * oldest out. getCurrentMax gives the maximum of the visible window only.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import java.util.Collections
import kotlin.math.max

class MovingBarsView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var barWidth = 0f
    private var maxValue = 0
    private val barCount = 24
    /**
     * Always exactly barCount entries: init fills it with zeros, and pushValue rotates instead of
     * adding.
     */
    internal val values = ArrayList<Int>(barCount)

    private var barSpacing = 0f
    private var minBarHeight = 0f

    private val barPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.BLUE
    }

    init {
        barSpacing = resources.getDimension(R.dimen.line_width_thin)
        minBarHeight = resources.getDimension(R.dimen.line_width_thin)

        for (i in 0 until barCount) {
            values.add(i, 0)
        }
    }

    fun pushValue(value: Int) {
        // Only ever grows, so after one spike, later bars stay short even when the spike has left
        // the window.
        maxValue = maxOf(maxValue, value)
        // Rotating by one moves the last (oldest) entry to index 0, where it is overwritten:
        // [a,b,c] becomes [c,a,b], then [v,a,b].
        Collections.rotate(values, 1)
        values[0] = value
    }

    fun getCurrentMax(): Int {
        var cm = 0
        for (value in values) {
            cm = max(value, cm)
        }
        return cm
    }

    override fun onDraw(canvas: Canvas) {
        var y = 0f

        // Height 100 and max 50 give 2 px per unit, so a value of 20 reaches y = 60. With no
        // positive value pushed yet, the scale is the full height.
        val yScale = if(maxValue > 0) viewHeight / maxValue else viewHeight

        // The first step of the loop moves left by one bar plus spacing, so values[0] lands
        // rightmost.
        var x = viewWidth - barSpacing
        for (value in values) {
            x -= (barWidth + barSpacing)
            // Zero or negative values are drawn as a stub minBarHeight tall.
            y = if (value > 0) viewHeight - (value * yScale) else viewHeight - minBarHeight
            canvas.drawRect(x, y, x + barWidth, viewHeight, barPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        // Width 500, spacing 2: (500 - 24*2)/24 ≈ 18.8 px per bar.
        barWidth = (viewWidth - (values.size * barSpacing)) / barCount
    }
}
