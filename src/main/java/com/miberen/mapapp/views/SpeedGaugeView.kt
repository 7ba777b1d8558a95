/*
 * Draws a circular speed gauge: a colored pie whose sweep is the speed as a share of maxSpeed,
 * spokes, a fixed needle, an inner disk, and the rounded speed with an optional unit label. Colors
 * come from XML attributes and are read before the paints are built in init. onSizeChanged derives
 * all geometry and text sizes from the view size. onDraw paints the layers back to front, so later
 * shapes cover earlier ones. setSpeed raises maxSpeed to the next multiple of ten when the speed
 * exceeds it, and copyStateFrom takes speed, scale and label from another gauge.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import java.text.DecimalFormat
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Round speed gauge showing the current speed as a colored pie segment and as text.
 */
class SpeedGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    typeface: Typeface? = null
) : View(context, attrs), Copyable {

    private var speed = 0.0
    private var unitLabel: String? = null
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    private var needleColor = Color.BLACK
    private var tickColor = Color.parseColor("#ff333333")

    private val needlePaint: Paint
    private val arcPaint: Paint
    private val valuePaint: Paint
    private val unitPaint: Paint

    private var ringInset = 8f
    private var tickCount = 36
    /**
     * The speed that fills the whole circle; setSpeed can only raise it.
     */
    private var maxSpeed = 20.0
    private val autoScale = true

    private var textColor = Color.WHITE
    private var showUnitLabel: Boolean = false

    init {
        // Must run before the paints below are created, because the text paints take textColor
        // here and keep it.
        attrs?.let { readAttributes(it) }

        needlePaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = needleColor
        }
        arcPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.parseColor("#aacc8888")
        }
        valuePaint = TextPaint().apply {
            textAlign = Paint.Align.CENTER
            color = textColor
            isAntiAlias = true
        }
        unitPaint = TextPaint().apply {
            textAlign = Paint.Align.CENTER
            color = textColor
            isAntiAlias = true
        }

        typeface?.also {
            valuePaint.typeface = it
            unitPaint.typeface = it
        }
    }

    /**
     * Scratch point that setPolarPoint fills for every spoke and for the needle in onDraw.
     */
    private val tmpPoint = PointF()

    /**
     * Computes the unit vector for the given angle.
     *
     * @param pos_deg The angle in degrees
     * @param result [PointF] to store the result
     */
    private fun setPolarPoint(pos_deg: Int, result: PointF) {
        // degrees to radians
        val rad = pos_deg * 0.017453292519943295

        // With sin on x and cos on y, 0 degrees gives (0, 1), straight down on screen, and 90
        // gives (1, 0), to the right, so angles grow counterclockwise on screen.
        result.x = sin(rad).toFloat()
        result.y = cos(rad).toFloat()
    }

    private fun readAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.speedGaugeAttrs)
        textColor = ta.getColor(R.styleable.speedGaugeAttrs_gaugeTextColor, textColor)
        needleColor = ta.getColor(R.styleable.speedGaugeAttrs_gaugeNeedleColor, needleColor)
        tickColor = ta.getColor(R.styleable.speedGaugeAttrs_gaugeTickColor, tickColor)
        ta.recycle()
    }

    override fun copyStateFrom(other: View) {
        if (other is SpeedGaugeView) {
            speed = other.speed
            maxSpeed = other.maxSpeed
            unitLabel = other.unitLabel
        }
    }

    /**
     * Uses the given size; the height is reduced by 2 unless it is exact.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width uses the spec size in every mode, so an AT_MOST width takes all the space
        // offered.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)

        MeasureSpec.getMode(widthMeasureSpec)

        val hm = MeasureSpec.getMode(heightMeasureSpec)
        if (hm == MeasureSpec.UNSPECIFIED || hm == MeasureSpec.AT_MOST) {
            h -= 2
        }

        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        centerX = w.toFloat() / 2f
        centerY = h.toFloat() / 2f
        // The gauge fits the smaller side; for example, 300 x 240 gives center (150, 120) and
        // radius 120.
        radius = min(w, h).toFloat() / 2f

        // The outer third of the radius is the ring where the pie and spokes stay visible; radius
        // 120 gives an inset of 40.
        ringInset = radius / 3f

        // 36 spokes, 10 degrees apart, when the smaller side exceeds 200 pixels; otherwise 24
        // spokes, 15 degrees apart.
        tickCount = if (min(w, h) > 200) 36 else 24

        val textPadding = 2

        // The text fits inside the inner disk: radius 120 with inset 40 gives (120 - 40 - 2) * 0.8
        // = 62.4 for the value and 23.4 for the unit.
        valuePaint.textSize = (radius - ringInset - textPadding) * 0.8f
        val unitTextSize = (radius - ringInset - textPadding) * 0.3f
        unitPaint.textSize = unitTextSize

        // The unit label needs a size of at least 9, which takes radius - inset - 2 >= 30, meaning
        // a radius of 48 or more.
        showUnitLabel = unitTextSize >= 9f

        // The gradient is centered on the gauge and spreads its four colors evenly around the full
        // circle, so the colors a pie shows depend on how far it sweeps.
        val arcShader = SweepGradient(
            centerX, centerY,
            intArrayOf(
                Color.GREEN,
                Color.YELLOW,
                Color.BLUE,
                Color.RED
            ), null
        )
        arcPaint.shader = arcShader
    }

    override fun onDraw(canvas: Canvas) {
        // frame
        needlePaint.color = needleColor
        canvas.drawCircle(centerX, centerY, radius, needlePaint)

        val borderWidth = 2f

        needlePaint.color = tickColor
        // This slightly smaller disk in tickColor leaves a 2 pixel rim of needleColor from the
        // first circle.
        canvas.drawCircle(centerX, centerY, radius - borderWidth, needlePaint)

        // The share of maxSpeed expressed in degrees: speed 15 of 20 gives 270.
        val mileDegree = (360 * speed / maxSpeed).toFloat()

        arcBounds.let { pie ->
            pie.set(
                centerX - radius + borderWidth,
                centerY - radius + borderWidth,
                centerX + radius - borderWidth,
                centerY + radius - borderWidth
            )
            // The sweep starts at 3 o'clock and runs clockwise; useCenter true closes it into a
            // pie wedge.
            canvas.drawArc(pie, 0f, mileDegree, true, arcPaint)
        }

        needlePaint.color = needleColor
        val tickStepDegrees = (360.0 / tickCount).toFloat()
        needlePaint.strokeWidth = 1f
        var tickDegree = 0
        var c = 0
        // c++ < tickCount runs the body exactly tickCount times, at angles 0, step, 2 * step and
        // so on.
        while (c++ < tickCount) {
            setPolarPoint(tickDegree, tmpPoint)
            canvas.drawLine(
                centerX,
                centerY,
                centerX + tmpPoint.x * radius,
                centerY + tmpPoint.y * radius,
                needlePaint
            )
            // The step is truncated to Int; both 10 and 15 are whole numbers, so the spokes stay
            // evenly spaced around the full 360 degrees.
            tickDegree += tickStepDegrees.toInt()
        }

        needlePaint.strokeWidth = 3f
        // The needle is always at 90 degrees, (1, 0): a horizontal line to the right, where the
        // pie's sweep begins.
        setPolarPoint(90, tmpPoint)
        canvas.drawLine(
            centerX,
            centerY,
            centerX + (tmpPoint.x * radius).toInt(),
            centerY + (tmpPoint.y * radius).toInt(),
            needlePaint
        )

        needlePaint.strokeWidth = 1f
        needlePaint.color = needleColor
        // needlePaint still fills, so this disk covers the inner parts of the pie and spokes,
        // leaving them visible only in the ring of width ringInset; the text is drawn on top of
        // it.
        canvas.drawCircle(
            centerX,
            centerY,
            radius - borderWidth - ringInset,
            needlePaint
        )

        val textHeight = valuePaint.textSize
        // Moving the baseline down by a third of the text size roughly centers the digits
        // vertically on the center.
        val y1 = centerY + textHeight / 3f
        // The pattern ## prints no fraction digits, so 12.6 shows as 13.
        canvas.drawText(decimalFormat.format(speed), centerX, y1, valuePaint)

        if (showUnitLabel) {
            unitLabel?.also {
                // The unit line sits half a text size below the value's baseline.
                canvas.drawText(
                    it,
                    centerX,
                    y1 + (textHeight / 2).toInt(),
                    unitPaint
                )
            }
        }
    }

    fun setSpeed(value: Double) {
        speed = value

        // Exceeding the scale rounds it up to the next multiple of ten: 23 gives ceil(2.3) * 10 =
        // 30; a value equal to maxSpeed leaves it unchanged.
        if (autoScale) {
            if (value > maxSpeed)
                maxSpeed = ceil(value / 10) * 10.0
        }
    }

    fun setUnitLabel(value: String) {
        unitLabel = value
    }

    private val arcBounds = RectF()

    private val decimalFormat = DecimalFormat("##")
}
