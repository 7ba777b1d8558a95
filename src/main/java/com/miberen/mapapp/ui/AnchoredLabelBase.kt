package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max

/**
 * A label drawn at an anchor point on the map. The alignments tell on which side of the label the
 * anchor lies; the label is drawn on a background shape that is grown by [padding] on every side.
 *
 * Subclasses measure their content in [measureText], setting [paddedRect], [halfWidth] and
 * [halfHeight] in the coordinates their [draw] uses.
 */
abstract class AnchoredLabelBase(
        protected val context: Context,
        bgColor: Int,
        var horizontalAlign: HorizontalAlign,
        var verticalAlign: VerticalAlign,
        padding: Float
) {

    abstract val text: String?

    abstract val hasText: Boolean

    /**
     * Space between the content and the edge of the background, on every side. A change
     * re-measures the current text.
     */
    var padding: Float = padding
        set(value) {
            field = value
            text?.let { measureText(it) }
        }

    var backgroundShape = LabelUtils.BackgroundShape.RoundedRect

    val backgroundPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = bgColor
    }

    /**
     * Draws the outline of the background when set.
     */
    var strokePaint: Paint? = null

    /** Distance between the anchor and the label. */
    var offset = 0f

    private var cornerRadius = -1f
    private var borderEnabled = true

    fun setBorderPaint(paint: Paint?) {
        strokePaint = paint
    }

    fun setBorderEnabled(enabled: Boolean) {
        borderEnabled = enabled
    }

    /** The background has one padding on all sides; either call sets it. */
    fun setHorizontalPadding(p: Float) {
        padding = p
    }

    fun setVerticalPadding(p: Float) {
        padding = p
    }

    /** Corner radius of rounded backgrounds; the padding unless set. */
    fun setCornerRadius(r: Float) {
        cornerRadius = r
    }

    fun setAlignment(vAlign: VerticalAlign) {
        verticalAlign = vAlign
    }

    protected var halfWidth = 0f
    protected var halfHeight = 0f

    private val rect = RectF()
    private val arrow = Path()

    protected fun paddedRect(): RectF = rect

    protected abstract fun measureText(text: String)

    /**
     * Draws the content with its measured coordinates; the canvas is already moved into place.
     */
    abstract fun draw(canvas: Canvas)

    /**
     * Draws the label at the anchor x|y, turned by rotation degrees around the anchor.
     */
    fun draw(canvas: Canvas, x: Float, y: Float, rotation: Float = 0f) {
        if (!hasText) return
        // offset moves the label away from the anchor on the side it extends to.
        val ox = if (verticalAlign != VerticalAlign.CENTER) 0f else when (horizontalAlign) {
            HorizontalAlign.LEFT -> -offset
            HorizontalAlign.CENTER -> 0f
            HorizontalAlign.RIGHT -> offset
        }
        val oy = when (verticalAlign) {
            VerticalAlign.TOP -> -offset
            VerticalAlign.CENTER -> 0f
            VerticalAlign.BOTTOM -> offset
        }
        val arrowSize = if (backgroundShape == LabelUtils.BackgroundShape.RectWithArrow) padding else 0f
        // The centre of the background: LEFT puts the label to the left of the anchor, TOP puts it
        // above the anchor.
        val cx = ox + when (horizontalAlign) {
            HorizontalAlign.LEFT -> x - halfWidth
            HorizontalAlign.CENTER -> x
            HorizontalAlign.RIGHT -> x + halfWidth
        }
        val cy = oy + when (verticalAlign) {
            VerticalAlign.TOP -> y - halfHeight - arrowSize
            VerticalAlign.CENTER -> y
            VerticalAlign.BOTTOM -> y + halfHeight + arrowSize
        }
        canvas.save()
        if (rotation != 0f) {
            canvas.rotate(rotation, x, y)
        }
        canvas.translate(cx - rect.centerX(), cy - rect.centerY())
        drawBackground(canvas, backgroundPaint, arrowSize)
        if (borderEnabled) strokePaint?.let { drawBackground(canvas, it, arrowSize) }
        draw(canvas)
        canvas.restore()
    }

    private fun radius() = if (cornerRadius >= 0f) cornerRadius else padding

    private fun drawBackground(canvas: Canvas, paint: Paint, arrowSize: Float) {
        when (backgroundShape) {
            LabelUtils.BackgroundShape.Circle ->
                canvas.drawCircle(rect.centerX(), rect.centerY(), max(halfWidth, halfHeight), paint)
            LabelUtils.BackgroundShape.RoundedRect ->
                canvas.drawRoundRect(rect, radius(), radius(), paint)
            LabelUtils.BackgroundShape.RectWithArrow -> {
                canvas.drawRoundRect(rect, radius(), radius(), paint)
                // The arrow points from the edge next to the anchor to the anchor.
                val tipY = when (verticalAlign) {
                    VerticalAlign.TOP -> rect.bottom + arrowSize
                    VerticalAlign.BOTTOM -> rect.top - arrowSize
                    VerticalAlign.CENTER -> return
                }
                val baseY = if (verticalAlign == VerticalAlign.TOP) rect.bottom else rect.top
                val tipX = when (horizontalAlign) {
                    HorizontalAlign.LEFT -> rect.right
                    HorizontalAlign.CENTER -> rect.centerX()
                    HorizontalAlign.RIGHT -> rect.left
                }
                val baseX = tipX.coerceIn(rect.left + arrowSize, rect.right - arrowSize)
                arrow.rewind()
                arrow.moveTo(baseX - arrowSize, baseY)
                arrow.lineTo(tipX, tipY)
                arrow.lineTo(baseX + arrowSize, baseY)
                arrow.close()
                canvas.drawPath(arrow, paint)
            }
        }
    }

    fun setAlignment(h: HorizontalAlign, v: VerticalAlign) {
        horizontalAlign = h
        verticalAlign = v
    }
}
