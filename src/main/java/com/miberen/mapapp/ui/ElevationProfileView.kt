/*
 * Draws an elevation profile, with distance along x and elevation along y, plus axes, labels,
 * segment grid lines and movable markers. Data comes either as a finished ElevationDataSet through
 * setDataSet or as GeoPoints that setData turns into one through loadDataSet. Both paths pass the
 * total distance and elevation range to the inner Viewport. Viewport also gets the plot size from
 * onSizeChanged and recomputes its scales once it has both. toScreenX and toScreenY use those
 * scales for every drawing step. drawContent draws the data and axes, and onDraw adds grid lines,
 * x labels and markers.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.R
import com.miberen.mapapp.views.Copyable
import model.ElevationDataSet
import model.ElevationDataSet.ElevationDataSetCallback
import model.GeoPoint
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ElevationProfileView(context: Context, attrs: AttributeSet?) : AbstractChartView(context, attrs), Copyable {

    /**
     * Supplies paddings, paints, tick and gap sizes and the zero band height. It is created in
     * init from the view's XML attributes and is also exposed as avRes, which Viewport.recalculate
     * reads.
     */
    private val style: ChartStyle

    /**
     * Shared by the profile fill, the circles of DM_POINTS mode and the diagonal edit-mode line.
     */
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#cc6666cc")
        style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Traces only the open profile line in strokePath, drawn on top of the fill.
     */
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ff3333cc")
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.profile_line_width)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Fills the band between elevation 0 and the base value when the y axis is zero-based.
     */
    private val bandPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.parseColor("#884444aa")
    }

    private var markerRadius: Float = 0.toFloat()

    /**
     * Full view size, set only by onSizeChanged for a non-zero size; toScreenY measures upward
     * from viewHeight.
     */
    private var viewWidth = 0f
    private var viewHeight = 0f

    /**
     * Cached between frames, because buildLinePath refills both only while the viewport's redraw
     * flag is set. linePath is a closed area down to the base line, and strokePath is the open
     * profile line.
     */
    private val linePath = Path()
    private val strokePath = Path()

    // the points to display
    private var points: ArrayList<ElevationDataSet.ElevationSample>? = null

    // show points or line path
    private var drawMethod: Int = 0

    /**
     * Readable by other views through copyStateFrom, and replaced by setDataSet or by the result
     * of loadDataSet.
     */
    var elevationDataSet: ElevationDataSet? = null
        private set

    /**
     * Both Viewport.autoScale and loadDataSet may report to this callback. Once either has done
     * so, callbackPending is true and further reports are skipped until setData or setDataSet
     * clears it.
     */
    private var dataSetCallback: ElevationDataSetCallback? = null
    // whether the callback has already been notified
    private var callbackPending = false

    /**
     * Set once a dataset has been handed to the viewport; onDraw returns early while it is false.
     */
    private var dataReady = false

    private val viewport = Viewport()

    /**
     * Holds the plot area in pixels, the data range and the scales derived from them. Nothing is
     * computed until both setSize and setRange have been called, and after that either call reruns
     * autoScale.
     */
    private inner class Viewport {
        private var widthPx = 0
        private var heightPx = 0
        // Cleared by drawContent after rebuilding the line path, and set again by every
        // recalculate and by setDrawMethod.
        private var redrawNeeded = true
        private var hasSize = false
        private var hasRange = false
        private var scaleApplied = false
        // Starts true and is cleared by recalculate whenever the minimum elevation is not above 0;
        // no shown code sets it back.
        private var zeroBased = true

        private var xFirst = 0.0
        private var yMin = 0.0
        private var yMax = 0.0
        private var xMin = 0.0
        private var xMax = 0.0
        // Elevation shown at the top edge of the plot; onDraw reads it through getXMaxScreen to
        // end the segment grid lines.
        private var xLimit = 0.0
        private var yBase = 0.0
        // pxPerUnit is pixels per distance unit on x, unitScale is pixels per elevation unit on y,
        // and xyScale is the x:y ratio shown in xyScaleString.
        private var pxPerUnit = 0.0
        private var unitScale = 0.0
        private var xyScale = 1.0
        private var labelStep = 0

        fun getPixelWidth(): Int = widthPx
        fun isRedrawNeeded(): Boolean = redrawNeeded
        fun getYMax(): Double = yMax
        fun getYMin(): Double = yMin
        fun getXyScale2(): Double = xyScale
        fun isYFromZero(): Boolean = zeroBased
        fun getXMax(): Double = xMax
        fun getXMin(): Double = xMin
        fun getXMaxScreen(): Double = xLimit
        fun getYRange(): Double = unitScale
        fun getPixelsPerUnit(): Double = pxPerUnit
        fun getYBase(): Double = yBase

        fun setRange(
            firstXValue: Double,
            minElev: Double,
            maxElev: Double
        ) {
            xFirst = firstXValue
            yMin = minElev
            yMax = maxElev
            hasRange = true
            autoScale()
        }

        fun setSize(width: Int, height: Int) {
            widthPx = width
            heightPx = height
            hasSize = true
            autoScale()
        }

        private fun autoScale() {
            // Skips scaling until both size and range are known. It also skips a zero total
            // distance, which would leave the x range empty, and a range whose minimum equals its
            // maximum.
            if (!hasSize || !hasRange || xFirst == 0.0 || abs(yMax - yMin) == 0.0) return

            // The view starts out showing the whole track, from distance 0 to the total distance.
            recalculate(0.0, xFirst, autoAdjustXYScale)
            scaleApplied = true

            // Reporting here means a dataset set before layout is announced only once the view has
            // a size. A null dataset is reported as an error.
            val ds = elevationDataSet
            if (ds != null) {
                if (!callbackPending) {
                    dataSetCallback?.onLoaded(ds)
                    callbackPending = true
                }
            } else if (!callbackPending) {
                dataSetCallback?.onError()
                callbackPending = true
            }
        }

        fun setRedraw(value: Boolean) {
            redrawNeeded = value
        }

        // Maps the x range onto widthPx and picks the y scale so the elevation range fits the
        // height. Example: widthPx 1000, x range 0..10000, heightPx 400, yMin 0 and yMax 500 give
        // 10 x units and 1.25 y units per pixel. That yields xyScale 8, xLimit 4000 / 8 = 500 and
        // unitScale 400 / 500 = 0.8 pixels per y unit.
        fun recalculate(xMinVal: Double, xMaxVal: Double, autoAdjustXYScale: Boolean) {
            xMin = xMinVal
            xMax = xMaxVal
            val xRange = xMaxVal - xMinVal
            pxPerUnit = (widthPx / xRange).toFloat().toDouble()

            // x units covered by one pixel
            val xUnitsPerPx = xRange / widthPx
            // With a positive minimum on a zero-based chart, the axis starts at yMin and a band
            // below it stands for 0..yMin. With a negative minimum, the axis starts at yMin.
            // Otherwise it starts at 0. The last two cases turn zero-basing off for good.
            yBase = if (zeroBased && yMin > 0.0) yMin
                    else if (yMin < 0.0) { zeroBased = false; yMin }
                    else { zeroBased = false; min(0.0, yMin) }

            // On a zero-based chart, the zero band's height is taken from the plot height before y
            // is scaled.
            val heightForY = if (zeroBased) (heightPx - avRes.zeroBandHeight).toDouble() else heightPx.toDouble()
            val xPerY = yMax / heightForY
            // Example: 10 x units per pixel and 1.25 y units per pixel give labelStep 8.
            labelStep = floor(xUnitsPerPx / xPerY).toInt()

            // labelStep is clamped to 1..xyScaleMax. A labelStep of 0 first becomes a ratio of 1,
            // which the block below may lower.
            if (autoAdjustXYScale) xyScale = min(xyScaleMax, max(1.0, labelStep.toDouble()))

            // Distance covered by as many pixels as the plot height, which is the y range that
            // fits at a 1:1 ratio; dividing by xyScale gives the top elevation xLimit.
            val xRangeDef = heightForY * xUnitsPerPx
            xLimit = (xRangeDef / xyScale).toFloat().toDouble()

            // If scale 1 cannot fit yMax, a ratio below 1 is used instead, truncated to one
            // decimal. For example, 0.47 becomes 0.4. A ratio below 0.1 is used as it is.
            if (autoAdjustXYScale && xLimit < yMax && xyScale == 1.0) {
                // Example: 1 x unit per pixel and 2 y units per pixel give 0.5, so a 400-pixel
                // height shows elevations up to 800.
                xyScale = floor(xUnitsPerPx / xPerY * 10.0) / 10.0
                if (xyScale == 0.0) xyScale = xUnitsPerPx / xPerY
                val newRange = xRangeDef / xyScale
                xLimit = newRange.toFloat().toDouble()
            }

            // Pixels per y unit between the base value and the top elevation; toScreenY multiplies
            // by it.
            unitScale = heightForY / (xLimit - yBase)
            redrawNeeded = true
            setSthChanged(true)
        }
    }

    /**
     * If true, the x:y scale is adjusted automatically, limited by [xyScaleMax].
     */
    var autoAdjustXYScale: Boolean = true

    /**
     * Shows up to two decimals and, with the separator setting in init, no trailing separator, so
     * a scale of 8.0 reads 8.
     */
    private val xyFormat = DecimalFormat("###.##")

    /**
     * Upper bound for the automatic x:y ratio. It is only read when recalculate runs, so a change
     * shows after the next resize or data change.
     */
    var xyScaleMax = 100.0

    val xyScale: Double
        get() = viewport.getXyScale2()

    private val unitFormatOptions = DistanceFormatter()

    /**
     * For example, a ratio of 0.5 gives x:y = 1:0.5.
     */
    val xyScaleString: String
        get() = "x:y = 1:" + xyFormat.format(viewport.getXyScale2())

    /**
     * Reused by drawXLabel to measure each label and to remember the last one drawn, for the
     * overlap test.
     */
    private val labelBounds = Rect()
    private val lastLabelBounds = Rect()

    /**
     * Offset added to the x values shown in the x-axis labels.
     */
    var xStartOffset = 0f

    /**
     * Source points for loadDataSet; when set, onSizeChanged reloads from them on every non-zero
     * resize.
     */
    private var dataPoints: List<GeoPoint>? = null

    init {
        style = ChartStyle(context, attrs)
        setBackgroundColor(0)
        markerRadius = resources.getDimension(R.dimen.point_radius)
        xyFormat.isDecimalSeparatorAlwaysShown = false
        // In the layout editor, a small fixed track is loaded so the preview shows a profile.
        if (isInEditMode) {
            dataPoints = listOf(
                    GeoPoint(50.0, 7.0, 80f),
                    GeoPoint(50.1, 7.1, 91f),
                    GeoPoint(50.2, 7.1, 123f),
                    GeoPoint(50.2, 7.2, 111f),
                    GeoPoint(50.25, 7.25, 98f),
                    GeoPoint(50.3, 7.28, 132f)
            )
            loadDataSet(null)
        }
    }

    private var editModeMarker: BaseLabelView? = null

    /**
     * Appends a label marker at (x, y) in data units; onDraw draws every marker whose isActive is
     * true.
     */
    fun addMarker(ctx: Context, x: Float, y: Float): BaseLabelView {
        val l = BaseLabelView(ctx, x, y)
        markers.add(l)
        return l
    }

    /**
     * Distance to pixel: offset from the start of the viewport range, scaled, then shifted past
     * the left padding.
     */
    private fun toScreenX(x: Double): Float {
        return ((x - viewport.getXMin()) * viewport.getPixelsPerUnit() + style.paddingLeft).toFloat()
    }

    /**
     * In the other case, and always when yMin is 0, y is measured from 0 at the bottom of the
     * plot. The 0.00001 tolerance keeps yMin itself, and values that differ from it only by
     * rounding, in the base branch. On a zero-based chart, 0 therefore maps to the bottom of the
     * plot and yMin to zeroBandHeight pixels above it.
     */
    private fun toScreenY(y: Double): Float {
        // if yMin is not 0.0 and y is not below yMin, draw (y - yMin) * unitScale above the base band
        return (if ((viewport.getYMin() == 0.0 || (y < viewport.getYMin() && abs(y - viewport.getYMin()) > .00001)))
            viewHeight - viewport.getYRange() * y - style.paddingBottom
        else
            viewHeight - viewport.getYRange() * (y - viewport.getYMin()) - style.paddingBottom - (if (viewport.isYFromZero()) style.zeroBandHeight.toDouble() else 0.0)).toFloat()
    }

    /**
     * Per-frame label state: labelDrawn and lastYLine are reset before each label pass, and
     * lastMarkerX lets updateMarker skip repeated positions.
     */
    private var labelDrawn = false
    private var lastYLine = Float.MIN_VALUE
    private var lastMarkerX = Double.MIN_VALUE

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height is ignored, so the viewport never scales to an empty area.
        if (w != 0 && h != 0) {
            viewWidth = w.toFloat()
            viewHeight = h.toFloat()
            viewport.setSize(
                (viewWidth - style.paddingLeft - style.paddingRight).toInt(),
                (viewHeight - style.paddingBottom - style.paddingTop).toInt()
            )
            // Points given before layout are loaded again now that the size is known. The callback
            // is only told if it has not been told already.
            if (dataPoints != null) {
                loadDataSet(dataSetCallback)
            }
        }
    }

    /**
     * Sets the redraw flag, because linePath is only rebuilt while that flag is set.
     */
    private fun setDrawMethod(drawMethod: Int) {
        this.drawMethod = drawMethod
        viewport.setRedraw(true)
        setSthChanged(true)
    }

    /**
     * Covers only the samples in the visible x range plus one on each side, so the line reaches
     * the clip edges. Fewer than two samples leave both paths empty.
     */
    private fun buildLinePath() {
        linePath.reset()
        strokePath.reset()

        val npoints = points?.size ?: 0
        if (npoints <= 1) {
            return
        }

        // firstIdx is the sample before the first one past xMin. It stays 0 if no sample is past
        // xMin.
        var firstIdx = 0
        var lastIdx = npoints - 1
        for (i in 1 until npoints) {
            val currP = points!![i]
            if (currP.distance.toDouble() > viewport.getXMin()) {
                firstIdx = i - 1
                break
            }
        }
        // lastIdx is the first sample past xMax, or the last sample if none is past it.
        for (i in firstIdx until npoints) {
            val currP = points!![i]
            if (currP.distance.toDouble() > viewport.getXMax()) {
                lastIdx = i
                break
            }
        }

        // The fill starts on the base line at the left padding and follows the samples. It then
        // drops back to the base line at the last sample's x before closing.
        val basePixY = toScreenY(viewport.getYBase())
        linePath.moveTo(style.paddingLeft.toFloat(), basePixY)

        var nextX = 0f
        for (i in firstIdx..lastIdx) {
            val currP = points!![i]
            // Remembered so the fill can be closed straight down from the last point.
            val x = toScreenX(currP.distance.toDouble()).also { nextX = it }
            val y = toScreenY(currP.elevation.toDouble())
            linePath.lineTo(x, y)
            if (i == firstIdx) {
                strokePath.moveTo(x, y)
            } else {
                strokePath.lineTo(x, y)
            }
        }
        linePath.lineTo(nextX, basePixY)
        linePath.close()
    }

    /**
     * Draw x and y axis and the border of the chart.
     *
     * @param canvas [Canvas]
     */
    private fun drawAxes(canvas: Canvas) {
        // yStart is the pixel row of elevation 0, yZeroBase the row of the base value, and yTop
        // the row of the maximum.
        val xLeft = style.paddingLeft.toFloat()
        val xRight = toScreenX(viewport.getXMax())
        val yStart = toScreenY(0.0)
        val yZeroBase = toScreenY(viewport.getYBase())
        val yTop = toScreenY(viewport.getYMax())

        // for zero-based contents the band between 0 and the base value gets its own borders
        if (viewport.isYFromZero()) {
            style.drawGridLine(canvas, xLeft, yStart, xLeft, yZeroBase)
            style.drawGridLine(canvas, xRight, yStart, xRight, yZeroBase)
            // y axis
            canvas.drawLine(xLeft, yZeroBase, xLeft, yTop, style.axisPaint)
            canvas.drawLine(xRight, yZeroBase, xRight, yTop, style.axisPaint)
            // draw horizontal line at the base value
            style.drawGridLine(canvas, xLeft, yZeroBase, xRight, yZeroBase)
        } else {
            // Draw y axis
            canvas.drawLine(xLeft, yZeroBase, xLeft, yTop, style.axisPaint)
            canvas.drawLine(xRight, yZeroBase, xRight, yTop, style.axisPaint)
        }

        // Resets the spacing check for this frame. Because yMax is drawn first, yMin's label is
        // the one skipped when the two would lie within one text height.
        lastYLine = Float.MIN_VALUE
        drawYLabel(canvas, viewport.getYMax())
        drawYLabel(canvas, viewport.getYMin())

        // draw horizontal axis at max y
        style.drawGridLine(canvas, xLeft, yTop, xRight, yTop)
        // The x axis lies at 0 on a zero-based chart, under the band, and at the base value
        // otherwise.
        if (viewport.isYFromZero()) {
            // draw horizontal axis with value 0
            canvas.drawLine(xLeft, yStart, xRight, yStart, style.axisPaint)
        } else {
            canvas.drawLine(xLeft, yZeroBase, xRight, yZeroBase, style.axisPaint)
        }
    }

    /**
     * Draw the label for the x axis (distance in ...)
     *
     * @param canvas [Canvas]
     * @param value the value to paint.
     */
    private fun drawXLabel(canvas: Canvas, value: Double) {
        // The label text uses the value shifted by xStartOffset, while the tick position uses the
        // unshifted value.
        val distMtr = xStartOffset + value
        val xLabelValue =
            DistanceUnits.distance(distMtr, true, unitFormatOptions)
        val xLabel = xLabelValue.format(context)
        var xPos = toScreenX(value)
        // Ticks hang from the x axis drawn by drawAxes: at elevation 0 when zero-based, and at the
        // base value otherwise.
        val yPos = toScreenY(if (viewport.isYFromZero()) 0.0 else viewport.getYBase())
        canvas.drawLine(xPos, yPos, xPos, yPos + style.tickLength, style.axisPaint)
        // Text baseline: one text size plus the tick and gap below the axis.
        val top = yPos + style.labelPaint.textSize + style.tickLength + style.xLabelGap

        style.labelPaint.textAlign = Paint.Align.CENTER
        style.labelPaint.getTextBounds(xLabel, 0, xLabel.length, labelBounds)

        // Bounds are centered on the tick and placed below it. They are then pushed inside the
        // view's width so labels at the ends are not cut off, and xPos moves with them.
        labelBounds.offsetTo(
            xPos.toInt() - labelBounds.centerX(),
            (yPos - labelBounds.exactCenterY() + style.tickLength + style.xLabelGap).toInt()
        )
        if (labelBounds.left < 0) {
            val offset = -labelBounds.left
            xPos += offset
            labelBounds.offset(offset, 0)
        } else if (labelBounds.right > this.width) {
            val offset = labelBounds.right - this.width
            xPos -= offset
            labelBounds.offset(-offset, 0)
        }

        // Only the previously drawn label is checked. With onDraw's order of xMin, markers, xMax,
        // the earlier of two overlapping neighbours is kept.
        if (!labelDrawn || !Rect.intersects(lastLabelBounds, labelBounds)) {
            canvas.drawText(xLabel, xPos, top, style.labelPaint)
            lastLabelBounds.set(labelBounds)
            labelDrawn = true
        }
    }

    private fun drawYLabel(canvas: Canvas, y: Double) {
        if (!style.showYLabels) return
        val pixelY = toScreenY(y)
        // ensure that nearby labels are not drawn
        if (abs(pixelY - lastYLine) < style.labelPaint.textSize) {
            return
        }
        val yLabel = DistanceUnits.altitude(y, unitFormatOptions).format(context)
        val startX = style.paddingLeft
        canvas.drawLine(startX - style.tickLength, pixelY, startX, pixelY, style.axisPaint)
        // Moves the baseline down a third of the text size, so the text sits about centered on the
        // tick.
        val yAxisLabelTextMid = pixelY + style.labelPaint.textSize / 3
        style.labelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(yLabel, startX - style.tickLength - style.yLabelGap, yAxisLabelTextMid, style.labelPaint)
        lastYLine = pixelY
    }

    private val markers = ArrayList<BaseLabelView>()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        event.actionMasked
        return super.onTouchEvent(event)
    }

    /**
     * Creates the single marker on first use, even without data. It then moves the marker to
     * distance x and to the elevation the dataset gives there, labelled with that altitude. A call
     * with the same x as last time, or without elevations, changes nothing.
     */
    fun updateMarker(ctx: Context, x: Double) {
        if (editModeMarker == null) {
            synchronized(markers) {
                val l = BaseLabelView(ctx, 0f, 0f)
                editModeMarker = l
                markers.add(l)
            }
        }
        val ds = elevationDataSet ?: return
        if (!ds.hasElevations) return
        if (x == lastMarkerX) return

        val y = ds.elevationAt(x)

        val m = editModeMarker!!
        m.update(
            x.toFloat(),
            y.toFloat(),
            DistanceUnits.altitude(y, unitFormatOptions).format(context)
        )
        lastMarkerX = x
    }

    /**
     * Set the dataset to the view.
     *
     * @param dataSet [ElevationDataSet]
     * @param callback [ElevationDataSetCallback]
     */
    fun setDataSet(dataSet: ElevationDataSet, callback: ElevationDataSetCallback?) {
        // Resets the notified flag so the new callback can be told. setRange may already do so
        // through autoScale when the view has a size.
        this.elevationDataSet = dataSet
        points = dataSet.samples
        dataSetCallback = callback
        callbackPending = false
        viewport.setRange(dataSet.totalDistance, dataSet.minElevation, dataSet.maxElevation)
        dataReady = true
    }

    /**
     * Set the geo points and create the dataSet. This will do the [ElevationDataSet] loading
     * and initialization and will notify a [ElevationDataSetCallback] upon completion.
     * @param points [GeoPoint] (required)
     * @param callback [ElevationDataSetCallback] (optional)
     */
    fun setData(points: List<GeoPoint>, callback: ElevationDataSetCallback?) {
        dataPoints = points
        dataSetCallback = callback
        callbackPending = false
        loadDataSet(callback)
    }

    private fun loadDataSet(callback: ElevationDataSetCallback?) {
        // dataPoints must be set before this call. The returned dataset is stored at once and
        // replaced again in onLoaded; while it lacks elevations, onDraw shows the no-data text.
        elevationDataSet = ElevationDataSet().load(dataPoints!!, object : ElevationDataSetCallback {
            override fun onLoaded(dataSet: ElevationDataSet) {
                elevationDataSet = dataSet
                points = dataSet.samples

                // setRange may itself report to dataSetCallback through autoScale, and the check
                // below then skips a second report.
                viewport.setRange(dataSet.totalDistance, dataSet.minElevation, dataSet.maxElevation)
                dataReady = true
                setSthChanged(true)
                invalidate()
                if (callback != null && !callbackPending) {
                    callback.onLoaded(dataSet)
                    callbackPending = true
                }
            }

            override fun onError() {
                if (callback != null && !callbackPending) {
                    callback.onError()
                    callbackPending = true
                }
            }
        })
    }

    /**
     * Get reference to the [ChartStyle] used by this chart implementation.
     *
     * @return [ChartStyle]
     */
    internal val avRes: ChartStyle
        get() = style

    /**
     * Draws the data first and the axes over it. DM_POINTS draws one circle per sample without
     * clipping. DM_LINE_PATH clips to the plot area, from the left padding to the end of the x
     * range.
     */
    override fun drawContent(canvas: Canvas) {
        val xRight = toScreenX(viewport.getXMax())
        when (drawMethod) {
            DM_POINTS -> for (p in points!!) {
                canvas.drawCircle(toScreenX(p.distance.toDouble()), toScreenY(p.elevation.toDouble()), markerRadius, fillPaint)
            }
            DM_LINE_PATH -> {
                // The path is rebuilt only after the viewport or draw method has changed, not on
                // every frame.
                if (viewport.isRedrawNeeded()) {
                    buildLinePath()
                    viewport.setRedraw(false)
                }
                canvas.save()
                canvas.clipRect(style.paddingLeft, style.paddingTop, xRight, height - style.paddingBottom.toFloat())
                // The band is drawn under the profile fill and covers elevation 0 up to the base
                // value.
                if (viewport.isYFromZero()) {
                    val yBase = toScreenY(0.0)
                    val yZeroBase = toScreenY(viewport.getYBase())
                    canvas.drawRect(style.paddingLeft.toFloat(), yZeroBase, xRight, yBase, bandPaint)
                }
                canvas.drawPath(linePath, fillPaint)
                canvas.drawPath(strokePath, strokePaint)
                canvas.restore()
            }
        }
        drawAxes(canvas)
    }

    override fun copyStateFrom(other: View) {
        // Shares the other view's dataset object and registers no callback; the other view must
        // already have a dataset.
        val dataSet = (other as ElevationProfileView).elevationDataSet!!
        setDataSet(dataSet, null)
    }

    override fun getBgColor(): Int = style.bgColor

    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) {
            canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, fillPaint)
        }

        val ds = this.elevationDataSet
        // Without elevations, only the centered no-data text is drawn and super.onDraw is not
        // called.
        if (ds == null || !ds.hasElevations) {
            canvas.drawText("[" + context.getString(R.string.no_data) + "]", width / 2f, height / 2f, style.noDataPaint)
            return
        }
        if (!dataReady) {
            return
        }
        super.onDraw(canvas)

        // Vertical grid lines at each segment distance, from elevation 0 up to the top elevation.
        val xValList = this.elevationDataSet?.segmentDistances
        if (!xValList.isNullOrEmpty()) {
            val i = xValList.iterator()
            val yStart = toScreenY(0.0)
            val yEnd = toScreenY(viewport.getXMaxScreen())
            while (i.hasNext()) {
                val xVal = i.next()
                val xPos = toScreenX(xVal)
                style.drawGridLine(canvas, xPos, yStart, xPos, yEnd)
            }
        }

        // Clearing labelDrawn means the first x label is always drawn. The rest follow in the
        // order xMin, active markers, xMax, and drawXLabel skips any that overlaps the one drawn
        // just before.
        labelDrawn = false
        drawXLabel(canvas, viewport.getXMin())
        if (markers.isNotEmpty()) {
            val xMax = toScreenX(viewport.getXMax())
            val xLeft = style.paddingLeft

            val i = markers.iterator()
            while (i.hasNext()) {
                val m = i.next()
                if (m.isActive) {
                    val x = toScreenX(m.xValue.toDouble())
                    val y = toScreenY(m.yValue.toDouble())

                    // Labels go above the marker unless it is within one label size of the view's
                    // top. They flip to the right or left side near the left or right edge of the
                    // plot.
                    var vertAlign = VerticalAlign.TOP
                    var horizontAlign = HorizontalAlign.CENTER

                    if (y <= m.labelSize) {
                        vertAlign = VerticalAlign.BOTTOM
                    }
                    // check to the left
                    if (x <= style.paddingLeft + m.labelSize) {
                        horizontAlign = HorizontalAlign.RIGHT
                    } else if (x >= style.paddingLeft + viewport.getPixelWidth() - m.labelSize) {
                        horizontAlign = HorizontalAlign.LEFT
                    }

                    val labelPainter = m.labelPainter
                    labelPainter.setAlignment(horizontAlign, vertAlign)
                    labelPainter.draw(canvas, x, y)

                    canvas.drawCircle(x, y, style.markerCircleRadius, style.axisPaint)
                    canvas.drawPoint(x, y, style.axisPaint)

                    // Cross-hair lines: one from the circle down to the base value, plus
                    // horizontal lines from the left padding and to the end of the x range. Each
                    // line leaves a gap around the circle.
                    val hmYBase = toScreenY(viewport.getYBase())
                    style.drawGridLine(canvas, x, y - style.markerCircleRadius, x, hmYBase)
                    style.drawGridLine(canvas, xLeft, y, x - style.markerCircleRadius, y)
                    style.drawGridLine(canvas, x + style.markerCircleRadius, y, xMax, y)
                    drawXLabel(canvas, m.xValue.toDouble())
                }
            }
        }

        drawXLabel(canvas, viewport.getXMax())
    }

    companion object {
        /**
         * DM_LINE_PATH is 0, the initial value of drawMethod, so the filled profile is the
         * default.
         */
        const val DM_POINTS = 1
        const val DM_LINE_PATH = 0
    }
}
