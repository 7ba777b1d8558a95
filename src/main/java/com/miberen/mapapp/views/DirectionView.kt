/*
 * Draws an arrow turned by the negated device heading plus the course to the destination. The
 * arrow is filled only while a target is active. With no target, a "?" is drawn; otherwise the
 * distance is drawn when one has been set. onSizeChanged builds the centre, radius, label size and
 * arrow path, and must run before onDraw because cArrowPath is lateinit. None of the setters calls
 * invalidate. setOrientation also replaces the drawable of sourceIndicatorView whenever the
 * heading source changes.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.ArrowPathFactory
import app.geo.DistanceFormatter
import model.LocationUpdate
import com.miberen.mapapp.R
import kotlin.math.min

/**
 * Outputs the direction.
 */
class DirectionView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet?, showDistance: Boolean = false)
    : BaseSensorView(ctx, attrs, showDistance), Copyable {

    private var viewWidth = 0
    private var centerX = 0f

    private var viewHeight = 0
    private var centerY = 0f

    private var radius = 0f

    private lateinit var cArrowPath: Path

    /**
     * Stores the negated heading so the arrow turns against the device; courseToDestination is
     * added to it in onDraw.
     */
    private var orientationAngle = 0f
    private var courseToDestination = 0f

    private var distanceValue: DistanceFormatter? = null

    private val arrowColor = ContextCompat.getColor(ctx, R.color.direction_arrow_fill)

    private val arrowFillPaint = Paint().apply {
        color = arrowColor
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = ctx.resources.getDimension(R.dimen.line_width_thin)
    }

    private val arrowStrokePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.direction_arrow_stroke)
        strokeWidth = ctx.resources.getDimension(R.dimen.line_width)
    }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#cc"  // alpha
                + "ff" // red
                + "ff" // green
                + "ff") // blue
        textAlign = Paint.Align.CENTER
    }

    // the distance label is always drawn while a target is active
    private val distanceLabelEnabled = true

    /**
     * Set up before init runs, so its attributes can be read from the same attrs.
     */
    private val distanceRenderer = DistanceRenderer(context)

    /**
     * Compared in setOrientation so the icon is reloaded only when the source actually changes.
     */
    private var headingSource = LocationUpdate.Source.MAG_SENSOR

    init {
        attrs?.let {
            distanceRenderer.readAttributes(it)
        }
    }

    /**
     * The course is copied only when the source has an active target, so an inactive source leaves
     * this view's last course in place. Orientation is always copied, and other view types are
     * ignored.
     */
    override fun copyStateFrom(other: View) {
        if (other is DirectionView) {
            this.registerSensorListener = other.registerSensorListener
            setTargetActive(other.hasActiveTarget)
            if (other.hasActiveTarget) {
                courseToDestination = other.courseToDestination
            }
            orientationAngle = other.orientationAngle
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // save and restore keep the translate and rotate to the arrow, so the text below is drawn
        // in unrotated view coordinates.
        canvas.save()

        canvas.translate(centerX, centerY)
        // With heading 30 and course 90, the rotation is -30 + 90 = 60 degrees around the view
        // centre.
        canvas.rotate(orientationAngle + courseToDestination, 0f, 0f)
        if (hasActiveTarget) {
            canvas.drawPath(cArrowPath, arrowFillPaint)
        }
        // The outline is drawn in both states; only the fill depends on the target.
        canvas.drawPath(cArrowPath, arrowStrokePaint)

        canvas.restore()

        if (!hasActiveTarget) {
            // Baseline sits at 60% of the height: y = 120 in a 200 px tall view.
            canvas.drawText("?", centerX, viewHeight * 0.6f, labelPaint)
        } else if (distanceLabelEnabled) {
            // Nothing is drawn until setDistanceLabel has supplied a formatter.
            distanceValue?.let {
                distanceRenderer.draw(canvas, it, viewWidth, viewHeight)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w
        viewHeight = h
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
        // The smaller side, not half of it: a 200x100 view gives radius 100, a 50 px label and an
        // arrow path built for 80.
        radius = min(viewWidth, viewHeight).toFloat()

        labelPaint.textSize = radius * 0.5f

        cArrowPath = ArrowPathFactory.createArrowPath(radius * 0.8f)
    }

    override fun setCourseToDestination(degrees: Float) {
        courseToDestination = degrees
    }

    override fun setDistanceLabel(distance: DistanceFormatter) {
        this.distanceValue = distance
    }

    override fun setOrientation(orientation: LocationUpdate) {
        orientationAngle = -orientation.heading()

        // When the source changes to anything other than the two handled ones, the icon is left as
        // it is, but the new source is still recorded.
        if (orientation.headingSource() != this.headingSource) {
            when (orientation.headingSource()) {
                LocationUpdate.Source.MAG_SENSOR -> {
                    sourceIndicatorView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass))
                }
                LocationUpdate.Source.GPS_DELTA -> {
                    sourceIndicatorView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gps))
                }
                else -> {
                }
            }
            this.headingSource = orientation.headingSource()
        }
    }
}
