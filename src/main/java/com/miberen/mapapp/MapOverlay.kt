/*
 * Holds the shared drawing state of grid overlays: two paints, label size and spacing, and
 * reusable scratch points and a box that subclasses fill before drawing. The style getters mostly
 * return fixed colours or the label gap. Lines are drawn through drawGridLine, which adjusts the
 * line paint for each line category and restores it afterwards.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.overlay.Overlay
import geo.ScreenPoint
import model.BoundingBox
import com.miberen.mapapp.R.dimen as Dimens

/**
 * Base of the coordinate grid overlays: line and label styles, the scratch points a grid line is
 * projected into, and the visible box.
 */
abstract class MapOverlay(ctx: Context) : Overlay() {

    private val res = ctx.resources
    /**
     * The same two points come back from screenStart/pointA and screenEnd/pointB, so filling one
     * pair overwrites the other.
     */
    private val a = ScreenPoint()
    private val b = ScreenPoint()
    private val box = BoundingBox()

    private var labelSize = res.getDimension(Dimens.grid_label_size_medium)
    /**
     * Set once from the initial label size; setTextScale changes labelSize only, so the spacing
     * stays until setMinSpacing is called.
     */
    private var minSpacing = 7 * labelSize

    /** Space kept between labels and the screen edge. */
    var gap = res.getDimension(Dimens.labelGap)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = res.getDimension(Dimens.grid_line_width_normal)
        color = Color.parseColor("#cc333333")
    }

    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = res.getDimension(Dimens.grid_line_width_normal)
        color = Color.BLACK
    }

    var lineColor: Int
        get() = linePaint.color
        set(value) {
            linePaint.color = value
        }

    var lineWidth: Float
        get() = linePaint.strokeWidth
        set(value) {
            linePaint.strokeWidth = value
        }

    open fun setTextScale(scale: Float) {
        labelSize = scale
    }

    fun setMinSpacing(spacing: Float) {
        minSpacing = spacing
    }

    fun screenStart() = a
    fun screenEnd() = b
    fun pointA() = a
    fun pointB() = b

    fun boundingBox() = box

    fun labelTextSize() = labelSize
    fun textSize() = labelSize

    /** Screen distance between two labels of one axis. */
    fun labelStepSize() = minSpacing
    fun stepSize() = minSpacing

    fun latTextColor() = Color.BLACK
    fun lonTextColor() = Color.BLACK
    fun latStrokeColor() = Color.parseColor("#ccffffff")
    fun lonStrokeColor() = Color.parseColor("#ccffffff")
    fun strokeColor() = Color.BLACK
    fun fillColor() = Color.parseColor("#ccffffff")
    fun lineFillColor() = Color.parseColor("#ccffffcc")

    fun latLabelOffset() = gap
    fun lonLabelOffset() = gap
    fun latLabelY() = gap
    fun lonLabelY() = gap

    fun dotInnerColor0() = Color.WHITE
    fun dotOuterColorZero() = Color.BLACK
    fun dotInnerColor() = Color.BLACK
    fun dotOuterColor() = Color.parseColor("#99ffffff")

    /**
     * Changes and returns the one shared marker paint, so a paint returned earlier changes too;
     * with lineWidth 4, level 0 gives width 4 and level 1 gives 2.
     */
    fun markerStyle(level: Int): Paint = markerPaint.apply { strokeWidth = lineWidth / (level + 1) }

    /**
     * Draws a grid line from a to b. Category 0 is a main line; the finer 1 to 3 are thinner and
     * paler.
     */
    fun drawGridLine(c: Canvas, a: ScreenPoint, b: ScreenPoint, category: Int) {
        // With width 4 and alpha 200, category 2 draws at 4/(1+1)=2 and 200*(4-2)/4=100, and
        // category 3 at 1.6 and 50; only the alpha factor is clamped to 0..3. The base values are
        // put back so the next line starts from them.
        val width = linePaint.strokeWidth
        val alpha = linePaint.alpha
        linePaint.strokeWidth = width / (1 + category * 0.5f)
        linePaint.alpha = alpha * (4 - category.coerceIn(0, 3)) / 4
        c.drawLine(a.x, a.y, b.x, b.y, linePaint)
        linePaint.strokeWidth = width
        linePaint.alpha = alpha
    }

    fun drawSegment(c: Canvas, a: ScreenPoint, b: ScreenPoint, category: Int) = drawGridLine(c, a, b, category)
}
