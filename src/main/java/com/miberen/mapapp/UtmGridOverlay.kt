/*
 * Draws a UTM grid on the map canvas in layers chosen by zoom: zone boundary lines at every zoom,
 * zone names such as 32V at zoom 4 and 5, and from zoom 6 a lattice of dots at rounded easting and
 * northing steps, with coordinate labels and the zone name. draw reads the visible bounds and map
 * center, then passes them to drawGridLines and drawZoneLabels. For the lattice, draw gets its
 * metre step from the number of metres a fixed pixel span covers, through calcLonStep, calcLatStep
 * and niceStep. Marker size depends on how round a coordinate is, through findStepIndex, zoneDelta
 * and colorForStep. Scratch objects such as utl, geoPt, handlerLatLon and the pooled label entries
 * are fields reused on every pass, so calls must not overlap and must run in the order draw makes
 * them.
 */
package com.miberen.mapapp

import model.BoundingBox
import model.GeoPoint
import geo.ScreenPoint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import app.overlay.Overlay.DrawTarget
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.MultiLineTextLabel
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import app.geo.CoordConverter
import app.geo.CoordTuple
import app.geo.GeometryUtils
import app.geo.Logger
import app.geo.MathUtils
import app.geo.ObjectPool
import java.text.DecimalFormat
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Overlay for display of UTM grid.
 */
class UtmGridOverlay(ctx: Context) : MapOverlay(ctx) {

    private val converter = CoordConverter()
    /**
     * Two-slot scratch buffer shared by several calls: getZoneRange fills it with a band's
     * latitudes, and utmToLatLon fills it with a latitude at index 0 and a longitude at index 1.
     * Each reader must use it before the next call overwrites it.
     */
    private val handlerLatLon = DoubleArray(2)
    private val rectF = RectF()
    private val canvasClipRect = Rect()
    private val mapLabelRectF = RectF()
    private val dest = ScreenPoint()
    /**
     * Scratch geographic point: draw first fills it with the map center, then the corner getters
     * and screenToWorld overwrite it. The center is therefore copied into locals before geoPt is
     * reused.
     */
    private val geoPt = GeoPoint()

    // Reusable matrix for rotation corrected matching of screen points with lat/lon coordinates.
    private val mapTransform = Matrix()

    /**
     * Scratch screen coordinates for the two ends of the span measured by calcLonStep and
     * calcLatStep; Matrix.mapPoints rotates them in place.
     */
    private val mapPointF1 = FloatArray(2)
    private val mapPointF2 = FloatArray(2)
    /**
     * minLon takes the last entry and maxLon the first entry of CoordConverter.lonEdges();
     * drawGridLines passes them as the latitude ends of long column lines.
     */
    private val minLon: Double
    private val maxLon: Double
    /**
     * Scratch UTM tuples: utl receives each corner and lattice conversion in draw, and both serve
     * as the span ends in the step calculations.
     */
    private val utl = CoordTuple()
    private val utr = CoordTuple()
    /**
     * UTM position of the map center for the current pass; it is copied into utl or utr before
     * each toUtmInZone call in the step calculations.
     */
    private val centerRef = CoordTuple()
    /**
     * The visible box, the box boundsAround returns for the center, and their intersection, which
     * bounds both the scan and the drawn markers.
     */
    private val mapBoundsLL = BoundingBox()
    private val latLonBounds = BoundingBox()
    private val adjBoundsLL = BoundingBox()
    private val markerDrawer = GeometryUtils()

    /**
     * Margin and minimum x and y that keep the zone name label within the view.
     */
    private val padX: Float
    private val minX: Float
    private val minY: Float

    // label anchors keyed by northing
    private val lonLabels = HashMap<Double, GridLabelEntry>()
    // label anchors keyed by easting
    private val latLabels = HashMap<Double, GridLabelEntry>()
    // cached marker scales keyed by easting
    private val easToColor = HashMap<Double, Int>()

    /**
     * Four sizes indexed by marker scale 0 to 3: index 0 is also the size of the
     * round-intersection marker, so drawDot accepts only scales 0 to 3.
     */
    private val tickLengths: FloatArray
    /**
     * Each label is built once; only its text, offset and position change per draw.
     */
    private val zoneLabel: TextLabel
    private val bottomLabel: TextLabel
    private val lonLabel: TextLabel
    private val latLabel: TextLabel
    private val titleLabel: MultiLineTextLabel
    /**
     * One paint shared by both circles of every dot; drawDot sets its color before each circle.
     */
    private val dotPaint: Paint
    /**
     * Pixel span from which draw derives the metre step of the dot lattice.
     */
    private val labelPad: Float

    /**
     * Entry for a label that gets pooled.
     */
    private class GridLabelEntry {
        val utm = CoordTuple()
        val latLon = GeoPoint()
        val pf = ScreenPoint()

        /**
         * Copies the values instead of keeping references, because draw passes the scratch utl,
         * handlerLatLon and pointA() objects, which change at the next lattice point.
         */
        fun update(utm: CoordTuple, latLon: DoubleArray, pf: ScreenPoint) {
            this.utm.copyFrom(utm)
            this.latLon.set(latLon[0], latLon[1])
            this.pf.copyFrom(pf)
        }
    }

    /**
     * Entries are reused across passes: draw rewinds the pool at the start of each fine-grid pass,
     * before it obtains entries for the two label maps.
     */
    private val labelPool = ObjectPool {
        GridLabelEntry()
    }

    init {
        minLon = CoordConverter.lonEdges()[CoordConverter.lonEdges().size - 1]
        maxLon = CoordConverter.lonEdges()[0]

        with(ctx.resources) {
            padX = getDimension(R.dimen.labelMargin)
            minX = getDimension(R.dimen.labelMinX)
            minY = getDimension(R.dimen.labelMinY)
            gap = getDimension(R.dimen.labelGap)
            tickLengths = floatArrayOf(
                getDimension(R.dimen.markerSize),
                getDimension(R.dimen.dotRadius1),
                getDimension(R.dimen.dotRadius2),
                getDimension(R.dimen.dotRadius3),
            )

            zoneLabel = TextLabel(
                ctx,
                null,
                textSize = textSize(),
                color = strokeColor(),
                bgColor = fillColor(),
            )
            bottomLabel = TextLabel(
                ctx,
                null,
                textSize = getDimension(R.dimen.textSizeSmall),
                color = Color.WHITE,
                bgColor = Color.parseColor("#cc33cc33"),
                hAlign = HorizontalAlign.RIGHT,
                vAlign = VerticalAlign.BOTTOM,
            )
            lonLabel = TextLabel(
                ctx,
                null,
                textSize = textSize(),
                color = strokeColor(),
                bgColor = fillColor(),
                hAlign = HorizontalAlign.CENTER,
                vAlign = VerticalAlign.TOP,
            )
            latLabel = TextLabel(
                ctx,
                null,
                textSize = textSize(),
                color = strokeColor(),
                bgColor = lineFillColor(),
                hAlign = HorizontalAlign.RIGHT,
                vAlign = VerticalAlign.CENTER,
            )
            val defTs = getDimension(R.dimen.textSizeMedium)
            val title = MultiLineTextLabel(
                ctx,
                null,
                textSize = defTs,
                color = Color.BLACK,
                bgColor = Color.parseColor("#33ffffff"),
                textAlignment = Layout.Alignment.ALIGN_CENTER,
                hAlign = HorizontalAlign.CENTER,
                vAlign = VerticalAlign.BOTTOM,
                lineSpacingExtra = getDimension(R.dimen.lineSpacing),
            )
            title.padding = getDimension(R.dimen.labelGap)
            titleLabel = title
        }

        dotPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#cc000000")
        }

        labelPad = ctx.resources.getDimension(R.dimen.labelSpacing)

        // The minimum spacing is the larger of labelSpacing and seven medium text sizes; for
        // example, 40 px spacing and 14 px text give 98 px.
        setMinSpacing(Math.max(labelPad, 7 * ctx.resources.getDimension(R.dimen.textSizeMedium)))
    }

    /**
     * Draws a dot as two concentric filled circles: an outer one of radius tickLengths[v] and an
     * inner one two thirds as wide, so a 10 px radius gives a 6.6 px inner circle. Scale 0 has its
     * own pair of colors, and scales 1 and up share dotInnerColor and dotOuterColor.
     */
    private fun drawDot(c: Canvas, pf: ScreenPoint, v: Int) {
        val ts: Float
        val colorMain: Int
        val colorInner: Int
        when (v) {
            0 -> {
                ts = tickLengths[0]
                colorMain = dotInnerColor0()
                colorInner = dotOuterColorZero()
            }

            1 -> {
                ts = tickLengths[v]
                colorMain = dotInnerColor()
                colorInner = dotOuterColor()

            }

            else -> {
                ts = tickLengths[v]
                colorMain = dotInnerColor()
                colorInner = dotOuterColor()
            }
        }

        // The outer circle is drawn first so the inner one paints over its center.
        dotPaint.color = colorInner
        c.drawCircle(pf.x, pf.y, ts, dotPaint)

        dotPaint.color = colorMain
        c.drawCircle(pf.x, pf.y, ts * 0.66f, dotPaint)
    }

    /**
     * Draw the zone labels eg. 13R
     */
    private fun drawZoneLabels(
        c: Canvas,
        mapView: AtlasMapView,
        maxYLL: Double,
        minYLL: Double,
        minXLL: Double,
        maxXLL: Double
    ) {
        // Columns are numbered 1 to 60 and each covers 6 degrees; column 31, for example, spans 0
        // to 6 degrees.
        for (x in 1..60) {
            val lonFrom = indexToLon(x)
            val lonTo = indexToLon(x + 1)

            // A column is skipped unless it overlaps the visible longitudes; touching the view
            // edge alone is not enough, since the comparisons include equality.
            if (lonTo <= minXLL || lonFrom >= maxXLL) {
                continue
            }

            for (zoneLetter in CoordConverter.zoneNames()) {
                converter.getZoneRange(zoneLetter, handlerLatLon)
                val minY = handlerLatLon[0]
                // getZoneRange fills index 0 with the southern and index 1 with the northern
                // latitude.
                val maxY = handlerLatLon[1]

                // A band is skipped when it lies wholly north or wholly south of the view.
                if (minY > maxYLL || maxY < minYLL) {
                    continue
                } else {
                    var lonLeft = lonFrom
                    var lonRight = lonTo
                    // Bands V and X change the standard widths. Traced through: 31V ends at 3
                    // degrees and 32V starts there; 31X covers 0 to 9, 33X 9 to 21, 35X 21 to 33
                    // and 37X 33 to 42 degrees.
                    if ("V" == zoneLetter) {
                        if (x == 31) { // special handling for band V
                            lonRight -= 3.0
                        } else if (x == 32) {
                            lonLeft -= 3.0
                        }
                    } else if ("X" == zoneLetter) {
                        if (x == 32 || x == 34 || x == 36) {
                            // Columns 32, 34 and 36 do not exist in band X; the other bands of
                            // the column (listed after X) are still labelled.
                            continue
                        } else if (x == 33 || x == 35 || x == 37) {
                            lonLeft -= 3.0
                        }
                        if (x == 31 || x == 33 || x == 35) {
                            lonRight += 3.0
                        }
                    }

                    // The label is centered on the screen rectangle between the band's south-west
                    // and north-east corners, which are projected into pointA() and dest.
                    mapView.toMapPoint(minY, lonLeft, pointA(), true)
                    mapView.toMapPoint(maxY, lonRight, dest, true)

                    rectF.set(pointA().x, pointA().y, dest.x, dest.y)
                    zoneLabel.setText(x.toString() + zoneLetter)
                    zoneLabel.draw(c, rectF.centerX(), rectF.centerY())
                }
            }
        }
    }

    /**
     * Draw the UTM zone boundary lines.
     */
    private fun drawGridLines(
        c: Canvas,
        mapView: AtlasMapView,
        maxYLL: Double,
        minYLL: Double,
        minXLL: Double,
        maxXLL: Double
    ) {

        // draw the UTM longitude grid lines
        var lonValue: Double
        // Each column's western edge is a candidate line and is drawn only when strictly inside
        // the visible longitudes; column 1 gives -180 degrees and column 31 gives 0.
        for (x in 1..60) {
            lonValue = indexToLon(x)
            if (lonValue <= minXLL || lonValue >= maxXLL) {
                continue
            }

            if (x == 30 || x == 1 || x == 60) { // drawn over the full latitude range
                mapView.isInsideBounds(85.0, lonValue, -85.0, lonValue, pointA(), pointB(), true)

                drawSegment(c, pointA(), pointB(), 0)
                continue
            }

            // Columns 32 to 37 have edges that are split or moved in bands V and X, so they are
            // drawn in pieces. Here minY takes index 1 and maxY index 0 of band X's range, so by
            // the getZoneRange order maxY holds X's southern latitude.
            if (x in 32..37) { // exceptions of the bands V and X
                converter.getZoneRange("X", handlerLatLon)
                val minY = handlerLatLon[1]
                val maxY = handlerLatLon[0]

                // For x = 32 (6 degrees), four pieces are drawn: the 6 degree line from X's south
                // edge to V's north edge, the 6 degree line from V's south edge to maxLon, the
                // moved V edge at 3 degrees across V, and the X edge at 9 degrees across X.
                if (x == 32) {
                    converter.getZoneRange("V", handlerLatLon)
                    val minY2 = handlerLatLon[1]
                    val maxY2 = handlerLatLon[0]

                    mapView.isInsideBounds(maxY, lonValue, minY2, lonValue, pointA(), pointB(), false)
                    drawSegment(c, pointA(), pointB(), 0)

                    mapView.isInsideBounds(maxY2, lonValue, maxLon, lonValue, pointA(), pointB(), false)
                    drawSegment(c, pointA(), pointB(), 0)

                    val lonValue_3 = lonValue - 3.0
                    mapView.isInsideBounds(minY2, lonValue_3, maxY2, lonValue_3, pointA(), pointB(), false)
                    drawSegment(c, pointA(), pointB(), 0)

                    val lonValue_3_2 = lonValue_3 + 6.0
                    mapView.isInsideBounds(minY, lonValue_3_2, maxY, lonValue_3_2, pointA(), pointB(), false)
                    drawSegment(c, pointA(), pointB(), 0)

                } else {
                    // Columns 33 to 37 stop at band X's south edge. Columns 34 and 36 add X edges
                    // at 21 and 33 degrees, which together with 9 degrees from column 32 bound the
                    // wide X zones.
                    mapView.isInsideBounds(maxY, lonValue, maxLon, lonValue, pointA(), pointB(), false)
                    drawSegment(c, pointA(), pointB(), 0)

                    if (x == 34 || x == 36) {
                        mapView.isInsideBounds(minY, lonValue + 3.0, maxY, lonValue + 3.0, pointA(), pointB(), false)
                        drawSegment(c, pointA(), pointB(), 0)
                    }
                }

                continue
            }

            // Ordinary columns use minLon and maxLon as the latitude ends of the segment.
            mapView.isInsideBounds(minLon, lonValue, maxLon, lonValue, pointA(), pointB(), true)
            drawSegment(c, pointA(), pointB(), 0)
        }

        // draw the UTM zone latitude lines for the visible zone
        val boundBorderMin = Math.min(mapBoundsLL.left(), mapBoundsLL.right())
        val boundBorderMax = Math.max(mapBoundsLL.left(), mapBoundsLL.right())
        // Each band contributes its southern latitude, drawn only when strictly between the
        // visible south and north edges.
        for (zoneLetter in CoordConverter.zoneNames()) {
            converter.getZoneRange(zoneLetter, handlerLatLon)
            val lat = handlerLatLon[0]
            if (lat > minYLL && lat < maxYLL) {
                mapView.isInsideBounds(lat, boundBorderMin, lat, boundBorderMax, pointA(), pointB(), true)
                drawSegment(c, pointA(), pointB(), 0)
            }
        }

        // draw the last latitude line
        converter.getZoneRange(CoordConverter.zoneNames()[CoordConverter.zoneNames().size - 1], handlerLatLon)
        // The loop above draws only the southern edges, so the northern edge of the last band is
        // added here.
        val lat = handlerLatLon[1]
        if (lat > minYLL && lat < maxYLL) {
            mapView.isInsideBounds(lat, boundBorderMin, lat, boundBorderMax, pointA(), pointB(), true)
            drawSegment(c, pointA(), pointB(), 0)
        }
    }

    /**
     * Returns the index of the first step (10, 5 or 2 times a power of ten, largest first)
     * that divides the given value, or -1 if none does.
     */
    private fun findStepIndex(localRange: Double, dim: Int): Int {
        // With dim 3 the bases tried are 1000, 500, 200, 100, 50, 20, 10, 5 and 2, at indexes 0 to
        // 8. So 4000 returns 0, 4500 returns 1, 4300 returns 3 and 4301 returns -1. Each power of
        // ten adds three indexes.
        val nums = doubleArrayOf(10.0, 5.0, 2.0)
        var i = 0
        for (z in dim downTo 1) {
            for (mul in nums) {
                val base = 10.0.pow((z - 1).toDouble()) * mul
                val distToBase = localRange % base
                if (distToBase == 0.0) return i
                i++
            }
        }

        return -1
    }

    /**
     * Get the marker scale for the given coordinate value.
     */
    private fun colorForStep(value: Double, dim: Int, stepsLimit: Int): Int {
        // Spreads the step index over marker scales 0 to 3 in proportion to stepsLimit. With
        // stepsLimit 9, index 1 rounds to 0, index 3 to 1, index 6 to 2 and index 9 to 3, and
        // index -1 gives round(-1/3) = 0.
        val areaIdx = findStepIndex(value, dim)
        return (3f * (areaIdx.toFloat() / stepsLimit.toFloat())).roundToInt()
    }

    /**
     * Difference of the orders of magnitude of both values, times 3.
     */
    private fun zoneDelta(valueA: Double, valueB: Double): Int {
        // Converts the magnitude gap between a coordinate and its step into findStepIndex units,
        // three per power of ten. If orderOfMagnitude gives 6 for a northing and 2 for its step,
        // the result is 12.
        val dimA = MathUtils.orderOfMagnitude(valueA)
        val dimB = MathUtils.orderOfMagnitude(valueB)
        return dimA * 3 - dimB * 3
    }

    private val niceSteps = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Measures how many easting metres cellSize pixels cover at the center of the label area,
     * along the screen horizontal turned by the map rotation, and rounds the result up with
     * niceStep. It needs mapLabelRectF and centerRef set for the current pass, which draw does
     * before calling it.
     */
    private fun calcLonStep(mapView: AtlasMapView, cellSize: Float): Double {
        val half = cellSize / 2.0f
        val cx = mapLabelRectF.centerX()
        val cy = mapLabelRectF.centerY()
        mapTransform.reset()
        mapTransform.postRotate(mapView.mapRotation, cx, cy)

        mapPointF1[0] = cx - half
        mapPointF1[1] = cy
        mapTransform.mapPoints(mapPointF1)
        mapView.screenToWorld(mapPointF1[0], mapPointF1[1], geoPt)
        // Both span ends start from the center's tuple, so each conversion starts from the same
        // reference.
        utl.copyFrom(centerRef)
        converter.toUtmInZone(geoPt, utl, true)

        mapPointF2[0] = cx + half
        mapPointF2[1] = cy
        mapTransform.mapPoints(mapPointF2)
        mapView.screenToWorld(mapPointF2[0], mapPointF2[1], geoPt)
        utr.copyFrom(centerRef)
        converter.toUtmInZone(geoPt, utr, true)

        // abs keeps the distance positive whichever end has the larger easting.
        val metersX = abs(utl.easting - utr.easting)
        return niceStep(metersX)
    }

    /**
     * Works like calcLonStep, except that the span runs along the rotated screen vertical and the
     * northing difference is rounded.
     */
    private fun calcLatStep(mapView: AtlasMapView, cellSize: Float): Double {
        val half = cellSize / 2.0f
        val cx = mapLabelRectF.centerX()
        val cy = mapLabelRectF.centerY()
        mapTransform.reset()
        mapTransform.postRotate(mapView.mapRotation, cx, cy)

        mapPointF1[0] = cx
        mapPointF1[1] = cy - half
        mapTransform.mapPoints(mapPointF1)
        mapView.screenToWorld(mapPointF1[0], mapPointF1[1], geoPt)
        utl.copyFrom(centerRef)
        converter.toUtmInZone(geoPt, utl, true)

        mapPointF2[0] = cx
        mapPointF2[1] = cy + half
        mapTransform.mapPoints(mapPointF2)
        mapView.screenToWorld(mapPointF2[0], mapPointF2[1], geoPt)
        utr.copyFrom(centerRef)
        converter.toUtmInZone(geoPt, utr, true)

        val metersY = abs(utl.northing - utr.northing)
        return niceStep(metersY)
    }

    /**
     * Rounds the given distance up to the next step of 1, 2 or 5 times a power of ten.
     */
    private fun niceStep(dimValue: Double): Double {
        // dim is clamped at zero, so no result falls below 1. A leading value of 5 or more moves
        // to the next power, which keeps the step strictly larger. If orderOfMagnitude gives the
        // exponent of the leading digit, 370 gives 500 (100 and 200 are too small), 730 gives
        // 1000, 500 gives 1000 and 3 gives 5.
        var dim = max(0, MathUtils.orderOfMagnitude(dimValue))
        if (dim == 0 && dimValue >= 5.0)
            dim++
        else if (dimValue / 10.0.pow(dim.toDouble()) >= 5.0)
            dim++

        for (ns in niceSteps) {
            val base = 10.0.pow(dim) * ns
            val distToBase = dimValue / base
            if (distToBase < 1.0) {
                return base
            }
        }

        // Reached only when no candidate exceeds dimValue.
        return 1.0
    }

    /**
     * True on multiples of 100,000 m, such as 500,000 or 3,600,000; draw checks it on both axes to
     * find the intersections that get the special marker.
     */
    private fun isRoundKm(v: Double): Boolean = v % 100000 == 0.0

    /**
     * Draw the active overlay into the provided `Canvas`.
     *
     * @param c      The `Canvas` to draw the graphics of the overlay into.
     * @param mapView The `MapView` instance to get details about the map (like bounds,
     * zoom-level, etc.).
     */
    override fun draw(
        c: Canvas,
        mapView: AtlasMapView,
        drawTarger: DrawTarget,
        transformMatrix: Matrix?,
    ) {
        // The center is read first because geoPt is reused below, so its latitude and longitude
        // are copied into locals.
        mapView.fillMapCenter(geoPt)

        val centerYLL = geoPt.lat
        val centerXLL = geoPt.lon

        /*
            Show grid overlay at all zoom levels.
         */
        mapView.fillVisibleBoundingBox(mapBoundsLL)
        val maxYLL = mapBoundsLL.north()
        val minYLL = mapBoundsLL.south()
        val minXLL = mapBoundsLL.left()
        val maxXLL = mapBoundsLL.right()

        val zoom = mapView.zoomLevel

        // Boundary lines are drawn at every zoom; zone names only at zoom 4 and 5, and the lattice
        // only from zoom 6.
        drawGridLines(c, mapView, maxYLL, minYLL, minXLL, maxXLL)
        if (zoom in 4..5) {
            drawZoneLabels(c, mapView, maxYLL, minYLL, minXLL, maxXLL)
        }

        // latLonBounds limits the lattice to the area boundsAround returns for the center; below,
        // it is intersected with the visible box.
        converter.boundsAround(centerYLL, centerXLL, latLonBounds)

        if (zoom >= 6) {
            /*
             Determine scan area (intersection between visible bounds
             and lat/lon sector around the center).
             Determine easting and northing values for the scan-area.
             Iterate over steps in the northing and the easting.
                On each iteration calculate a lat/lon to drop a marker, if the point is on the screen.
                Calculate the scale of the marker for the current easting and northing.
           */

            // reset the label cache
            lonLabels.clear()
            latLabels.clear()
            labelPool.rewind()
            easToColor.clear()

            val markerAng = mapView.mapRotation

            // canvasClipRect receives the drawable screen area, and markers are drawn only at
            // points inside it.
            mapView.setClipRect(canvasClipRect)
            mapLabelRectF.set(canvasClipRect)

            try {
                // The center's UTM tuple becomes the reference that calcLonStep and calcLatStep
                // copy before converting.
                converter.toUtm(geoPt, utl)
                centerRef.copyFrom(utl)
                adjBoundsLL.copyFrom(mapBoundsLL)

                /*
                 Assuming 4 corners are enough: top left, top right, bottom left, bottom right
                 This should catch stretching of the coordinate system, however it might fail on
                 getting the minimal/maximal easting/northing values - depending on where the
                 center of the screen is wrt to the UTM center.
                  */
                adjBoundsLL.intersect(latLonBounds)
                converter.toUtmInZone(adjBoundsLL.getTopLeft(geoPt), utl, true)
                var minNorthing = utl.northing
                var maxNorthing = utl.northing
                var minEasting = utl.easting
                var maxEasting = utl.easting
                converter.toUtmInZone(adjBoundsLL.getTopRight(geoPt), utl, true)
                minNorthing = min(minNorthing, utl.northing)
                maxNorthing = max(maxNorthing, utl.northing)
                minEasting = min(minEasting, utl.easting)
                maxEasting = max(maxEasting, utl.easting)
                converter.toUtmInZone(adjBoundsLL.getBottomLeft(geoPt), utl, true)
                minNorthing = min(minNorthing, utl.northing)
                maxNorthing = max(maxNorthing, utl.northing)
                minEasting = min(minEasting, utl.easting)
                maxEasting = max(maxEasting, utl.easting)
                converter.toUtmInZone(adjBoundsLL.getBottomRight(geoPt), utl, true)
                minNorthing = min(minNorthing, utl.northing)
                maxNorthing = max(maxNorthing, utl.northing)
                minEasting = min(minEasting, utl.easting)
                maxEasting = max(maxEasting, utl.easting)

                // Both steps are the metres spanned by labelPad pixels, rounded up to 1, 2 or 5
                // times a power of ten.
                val stepX = calcLonStep(mapView, labelPad)
                val stepY = calcLatStep(mapView, labelPad)

                // The loops below run while y < topRow and x < rightCol, so the top row and right
                // column get no markers.
                val bottomRow = MathUtils.floorToStep(minNorthing, stepY)
                val topRow = MathUtils.ceilToStep(maxNorthing, stepY)
                val leftCol = MathUtils.floorToStep(minEasting, stepX)
                val rightCol = MathUtils.ceilToStep(maxEasting, stepX)
                val dimY = MathUtils.orderOfMagnitude(maxNorthing)
                // stepLimitY is the number of findStepIndex positions between the largest northing
                // and the row step; colorForStep spreads scales 0 to 3 over them. stepsLimitX does
                // the same for eastings.
                val stepLimitY = zoneDelta(maxNorthing, stepY)

                var mainScale: Int
                var x: Double
                var y = bottomRow
                val dimX = MathUtils.orderOfMagnitude(maxEasting)
                val stepsLimitX = zoneDelta(max(leftCol, rightCol), stepX)

                while (y < topRow) {
                    // mainScale and isRoundKmY depend only on the row, so they are computed once
                    // per row.
                    mainScale = colorForStep(y, dimY, stepLimitY)
                    val isRoundKmY = isRoundKm(y)

                    x = leftCol
                    while (x < rightCol) {
                        utl.northing = y
                        utl.easting = x
                        // Each lattice point is converted back to latitude and longitude, and is
                        // drawn only if it lies in the intersected box and its projection falls
                        // inside the clip rectangle.
                        converter.utmToLatLon(utl, handlerLatLon)

                        if (adjBoundsLL.contains(handlerLatLon[0], handlerLatLon[1])) {
                            mapView.toMapPoint(handlerLatLon[0], handlerLatLon[1], pointA(), true)
                            if (mapLabelRectF.contains(pointA().x, pointA().y)) {

                                // An easting's scale is the same on every row, so it is cached in
                                // easToColor on first use.
                                val xScale = if (easToColor.containsKey(x)) {
                                    easToColor[x]!!
                                } else {
                                    val color = colorForStep(x, dimX, stepsLimitX)
                                    easToColor[x] = color
                                    color
                                }

                                // A point takes the larger of its row and column scales.
                                val markerScale = max(mainScale, xScale)

                                // Intersections on multiples of 100,000 m in both axes that have
                                // scale 0 get markerDrawer's marker, turned with the map; all
                                // other points get a dot.
                                if (isRoundKmY && isRoundKm(x) && markerScale == 0) {
                                    markerDrawer.draw(
                                        c, pointA(), tickLengths[0], markerAng, markerStyle(0)
                                    )
                                } else {
                                    drawDot(c, pointA(), markerScale)
                                }

                                // remember a label anchor for the northing
                                if (!lonLabels.containsKey(y)) {
                                    // Rows run south to north and columns west to east. So
                                    // lonLabels keeps the westernmost drawn point of each row, and
                                    // latLabels keeps the southernmost drawn point of each column.
                                    val entry = labelPool.obtain() as GridLabelEntry?
                                    entry?.update(utl, handlerLatLon, pointA())
                                    lonLabels[y] = entry!!
                                }

                                // remember a label anchor for the easting
                                if (!latLabels.containsKey(x)) {
                                    val entry = labelPool.obtain() as GridLabelEntry?
                                    entry?.update(utl, handlerLatLon, pointA())
                                    latLabels[x] = entry!!
                                }
                            }
                        }

                        x += stepX
                    }

                    y += stepY
                }


                // Planning for the labels of the UTM coordinates on the screen
                val xp = abs(sin(2f * markerAng * 0.017453292519943295)).toFloat()
                var dstY = lonLabelY() + (xp * (3f * textSize().toFloat()))

                var xBottom = Float.MAX_VALUE
                // a label column must be a dot column: a label step 2.5 dot steps is doubled
                val labelStepX = calcLonStep(mapView, stepSize()).let { if (it % stepX == 0.0) it else 2 * it }
                // Only eastings that are whole label steps within the scanned range are labelled,
                // both ends included.
                x = MathUtils.ceilToStep(minEasting, labelStepX)
                val limitX = MathUtils.floorToStep(maxEasting, labelStepX)

                while (x <= limitX) {
                    // A column with no drawn point has no anchor and gets no label.
                    val le = latLabels[x]
                    if (null != le) {
                        // The anchor's own copy is moved one row south and converted.
                        // isInsideBounds takes the segment from the anchor to that point, and the
                        // label is drawn at pointB(), turned with the map.
                        le.utm.northing = le.utm.northing - abs(stepY)
                        converter.utmToLatLon(le.utm, handlerLatLon)
                        val targetLon = le.latLon.lon
                        val targetLat = le.latLon.lat
                        mapView.isInsideBounds(
                            targetLat,
                            targetLon,
                            handlerLatLon[0],
                            handlerLatLon[1],
                            pointA(),
                            pointB(),
                            true
                        )
                        lonLabel.offset = dstY
                        lonLabel.setText(integerFormat.format(x))
                        lonLabel.draw(c, pointB().x, pointB().y, mapView.mapRotation)

                        xBottom = min(xBottom, pointB().y)
                    }

                    x += labelStepX
                }

                // Planning for the labels of the UTM coordinates on the screen
                dstY = latLabelY() + (xp * (3f * textSize().toFloat()))

                // Northings follow the same scheme, except that the anchor is moved one column
                // west to place the label.
                val labelStepY = calcLatStep(mapView, stepSize()).let { if (it % stepY == 0.0) it else 2 * it }
                y = MathUtils.ceilToStep(minNorthing, labelStepY)
                val limitY = MathUtils.floorToStep(maxNorthing, labelStepY)

                while (y <= limitY) {
                    val le = lonLabels[y]
                    if (null != le) {
                        le.utm.easting = le.utm.easting - abs(stepX)
                        converter.utmToLatLon(le.utm, handlerLatLon)
                        val targetLon = le.latLon.lon
                        val targetLat = le.latLon.lat
                        mapView.isInsideBounds(
                            targetLat,
                            targetLon,
                            handlerLatLon[0],
                            handlerLatLon[1],
                            pointA(),
                            pointB(),
                            true
                        )
                        latLabel.offset = dstY
                        latLabel.setText(integerFormat.format(y))
                        latLabel.draw(c, pointB().x, pointB().y, mapView.mapRotation)
                    }

                    y += labelStepY
                }

                // Draw the zone name.
                bottomLabel.setText(utl.zoneString())

                // Finally draw the zone label.
                mapView.toMapPoint(adjBoundsLL.north(), adjBoundsLL.left(), pointA(), true)
                pointA().x = Math.min((mapView as View).width - padX, Math.max(minX, pointA().x))
                pointA().y = Math.min((mapView as View).height - padX, Math.max(minY, pointA().y))
                bottomLabel.draw(c, pointA().x, pointA().y)
            } catch (e: IllegalArgumentException) {
                Logger.logError(e)
            }
        }

    }

    /**
     * Only the zone, easting and northing labels follow the text scale.
     */
    override fun setTextScale(scale: Float) {
        super.setTextScale(scale)
        zoneLabel.setTextSize(scale)
        lonLabel.setTextSize(scale)
        latLabel.setTextSize(scale)
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.utmGrid)

    companion object {
        // Formats coordinates with no decimals, so 500000.0 prints as 500000.
        private val integerFormat = DecimalFormat("0")

        /**
         * Convert a UTM zone number into the western bound longitude of that zone.
         * @param x number of the 6 degree zone
         * @return western bound longitude of the zone
         */
        private fun indexToLon(x: Int): Double = (x - 1) * 6 - 180.0
    }
}
