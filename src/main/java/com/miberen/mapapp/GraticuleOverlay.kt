package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import model.GeoPoint
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import app.geo.GeoMath
import app.geo.Logger
import app.geo.MathUtils
import app.overlay.Overlay
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws lat/lon grid lines on the map.
 */
class GraticuleOverlay(ctx: Context) : MapOverlay(ctx) {

    /**
     * Candidate mantissas for grid steps; every step is one of 1, 2 or 5 times a power of ten.
     */
    private val niceSteps = doubleArrayOf(1.0, 2.0, 5.0)

    private val mapRect = Rect()

    private val rotMatrix = Matrix()
    private val rotPts = FloatArray(2)
    private val rotPts2 = FloatArray(2)
    private val startPoint = GeoPoint()
    private val endPoint = GeoPoint()
    private val mapBounds = GeoPoint()

    private val labelOffset = ctx.resources.getDimension(R.dimen.grid_line_spacing)

    private val latLabels = TextLabel(ctx, null, labelTextSize(), latTextColor(), latStrokeColor(), HorizontalAlign.CENTER, VerticalAlign.TOP)
    private val lonLabels = TextLabel(ctx, null, labelTextSize(), lonTextColor(), lonStrokeColor(), HorizontalAlign.RIGHT, VerticalAlign.CENTER)

    private val scaleDenoms = intArrayOf(10000000, 5000000, 2000000)


    /**
     * Set the text size.
     */
    override fun setTextScale(scale: Float) {
        super.setTextScale(scale)
        latLabels.setTextSize(scale)
        lonLabels.setTextSize(scale)
    }

    /**
     * Internal rounding function, rounding up to the next "nice" step value.
     */
    private fun niceRound(step: Double): Double {
        // With exp = -1 for 0.3: 0.3/0.1 = 3 keeps exp, then 0.3/0.1 and 0.3/0.2 are at least 1,
        // and 0.3/0.5 = 0.6 picks 0.5.
        var exp = MathUtils.orderOfMagnitude(step)
        // A mantissa of 5 or more can't be exceeded by 1, 2 or 5 at this exponent, so the search
        // moves up one decade; with exp = 0, step 7 yields 10.
        if (step / 10.0.pow(exp.toDouble()) >= 5.0) {
            exp++
        }
        for (ns in niceSteps) {
            val stepNice = ns * 10.0.pow(exp)
            if (step / stepNice < 1.0) {
                return stepNice
            }
        }
        return 1.0
    }

    /**
     * Longitude step for a horizontal screen distance around the map center, taking the map rotation into account.
     */
    private fun getHorizontalStep(mapView: AtlasMapView, ds: Float): Double {
        val ds1_2 = ds / 2f
        val centerX = mapRect.centerX().toFloat()
        val centerY = mapRect.centerY().toFloat()
        rotMatrix.reset()
        // The probe segment is turned with the map, so the measured span follows the rotated
        // screen axis rather than the raw x axis.
        rotMatrix.postRotate(mapView.mapRotation, centerX, centerY)
        rotPts[0] = centerX - ds1_2
        rotPts[1] = centerY
        rotMatrix.mapPoints(rotPts)
        // startPoint and endPoint are shared scratch objects; each step calculation overwrites
        // them.
        mapView.screenToWorld(rotPts[0], rotPts[1], startPoint)

        rotPts2[0] = centerX + ds1_2
        rotPts2[1] = centerY
        rotMatrix.mapPoints(rotPts2)
        mapView.screenToWorld(rotPts2[0], rotPts2[1], endPoint)

        // abs keeps the span positive when rotation puts the end point west of the start point.
        val dLon = abs(endPoint.longitude - startPoint.longitude)
        return niceRound(dLon)
    }

    /**
     * Latitude step for a vertical screen distance around the map center, taking the map rotation into account.
     */
    private fun getVerticalStep(mapView: AtlasMapView, ds: Float): Double {
        val ds1_2 = ds / 2f
        val centerX = mapRect.centerX().toFloat()
        val centerY = mapRect.centerY().toFloat()
        rotMatrix.reset()

        rotMatrix.postRotate(mapView.mapRotation, centerX, centerY)
        rotPts[0] = centerX
        rotPts[1] = centerY - ds1_2
        rotMatrix.mapPoints(rotPts)
        mapView.screenToWorld(rotPts[0], rotPts[1], startPoint)

        rotPts2[0] = centerX
        rotPts2[1] = centerY + ds1_2
        rotMatrix.mapPoints(rotPts2)
        mapView.screenToWorld(rotPts2[0], rotPts2[1], endPoint)

        // abs keeps the span positive when rotation swaps which probe end lies further north.
        val dLat = abs(endPoint.latitude - startPoint.latitude)

        return niceRound(dLat)
    }

    private fun drawLatitudeLine(c: Canvas, mapView: AtlasMapView, lat: Double) {
        // Only the screen endpoints left in screenStart()/screenEnd() are used.
        mapView.isInsideBounds(lat, -180.0, lat, 180.0, screenStart(), screenEnd(), true)
        drawGridLine(c, screenStart(), screenEnd(), 0)

        // The label is drawn at the line's screen start point, with the current map rotation.
        lonLabels.offset = lonLabelOffset()
        lonLabels.setText(GeoMath.formatDegrees(lat))
        lonLabels.draw(c, screenStart().x, screenStart().y, mapView.mapRotation)
    }

    private fun drawLongitudeLine(c: Canvas, mapView: AtlasMapView, lon: Double) {
        // Meridians span the same ±85 latitude range used throughout draw.
        mapView.isInsideBounds(-85.0, lon, 85.0, lon, screenStart(), screenEnd(), true)
        drawGridLine(c, screenStart(), screenEnd(), 0)

        latLabels.offset = latLabelOffset()
        latLabels.setText(GeoMath.formatDegrees(lon))
        latLabels.draw(c, screenStart().x, screenStart().y, mapView.mapRotation)
    }

    /**
     * Exact only for values that are exact multiples of 10 in binary floating point.
     */
    private fun isMultipleOf10(value: Double): Boolean = value % 10.0 == 0.0

    /**
     * Looks for the lowest step index that is a step without remainder.
     *
     * @param lon the value in degrees.
     * @param exp the current exponent of the 10-multiple.
     * @param lowestExp the lowest exponent to check.
     * @return the index of the first matching step, or the number of checked steps if none matched.
     */
    private fun findStepIndex(lon: Double, exp: Int, lowestExp: Int): Int {
        // Multiples of 10 always get index 0.
        if (isMultipleOf10(lon)) return 0

        // Micro-degrees as Int, so divisibility is an integer test; 0.25 becomes 250000.
        val itop = (lon * 1E6).toInt()
        var idx = 0
        var exp2 = exp
        while (exp2 >= lowestExp) {
            // Per exponent the steps are 10, 5 and 2 times 10^(exp2-1) degrees; exp2 = 1 tests
            // 10°, 5°, 2°, exp2 = 0 tests 1°, 0.5°, 0.2°.
            val iexp10 = 10.0.pow((exp2 - 1).toDouble())
            for (ds in scaleDenoms) {
                val istep = (ds * iexp10).toInt()
                if (itop % istep == 0) {
                    return idx
                }
                idx++
            }
            exp2--
        }
        // No match returns the number of steps checked, (exp - lowestExp + 1) * 3.
        return idx
    }

    /**
     * Category in the sense of "what step category does it look like".
     *
     * @param lon any double value.
     * @return a category from 0 to 3
     */
    private fun getStepCategory(lon: Double, exp: Int, lowestExp: Int): Int {
        // Values arrive after repeated step additions and carry floating-point drift; rounding
        // comes before the divisibility test.
        val lon2 = MathUtils.roundTo(lon, abs(lowestExp))
        val idx = findStepIndex(lon2, exp, lowestExp)
        // Total number of steps findStepIndex can check; exp = 1, lowestExp = 0 gives 6.
        val last = ((abs(exp - lowestExp) + 1) * scaleDenoms.size).toDouble()
        Logger.info("val: $lon2 (${(1E6 * lon2).toInt()}), cat: $idx , d  : $last")
        // Scales the index to 0..3; with last = 6, index 2 gives 1 and no match (6) gives 3.
        return (idx / last * 3.0).roundToInt()
    }

    override fun getName(ctx: Context): String = ctx.getString(R.string.graticule)

    /**
     * Draws the grid on the map.
     *
     * @param c the canvas to draw to.
     * @param mapView the map view to use.
     * @param drawTarger the draw target
     */
    override fun draw(c: Canvas, mapView: AtlasMapView, drawTarger: Overlay.DrawTarget, matrix: Matrix?) {
        // Below the unique tile zoom level only fixed lines at ±85°, 0°, and ±180° are drawn.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            // below the unique tile zoom level only a coarse grid is drawn
            drawLatitudeLine(c, mapView, -85.0)
            drawLatitudeLine(c, mapView, 0.0)
            drawLatitudeLine(c, mapView, 85.0)

            drawLongitudeLine(c, mapView, -180.0)
            drawLongitudeLine(c, mapView, 0.0)
            drawLongitudeLine(c, mapView, 180.0)
        } else {
            // Must run before any boundingBox() read below.
            mapView.fillVisibleBoundingBox(boundingBox())

            mapView.setClipRect(mapRect)
            mapView.fillMapCenter(mapBounds)

            // Clamped to ±85° latitude and ±180° longitude, the limits the fixed lines use.
            val bbNorth = min(boundingBox().north, 85.0)
            val bbSouth = max(boundingBox().south, -85.0)
            val bbWest = max(boundingBox().west, -180.0)
            val bbEast = min(boundingBox().east, 180.0)

            // Degree steps are chosen so one grid cell near the map center spans at least
            // labelOffset pixels, rounded up to a 1/2/5 value.
            val longitudeStep = getHorizontalStep(mapView, labelOffset)
            val latitudeStep = getVerticalStep(mapView, labelOffset)

            // find the longitude / latitude boundaries, whole steps within the limits
            val floorLat = max(MathUtils.floorToStep(bbSouth, latitudeStep), MathUtils.ceilToStep(-85.0, latitudeStep))
            val ceilLat = min(MathUtils.ceilToStep(bbNorth, latitudeStep), 85.0)

            val floorLon = max(MathUtils.floorToStep(bbWest, longitudeStep), MathUtils.ceilToStep(-180.0, longitudeStep))
            val ceilLon = min(MathUtils.ceilToStep(bbEast, longitudeStep), 180.0)

            // The bound of larger magnitude sets the starting exponent for the step category search.
            val lowLon = max(abs(floorLon), abs(ceilLon))
            val lowLat = max(abs(floorLat), abs(ceilLat))

            val lonExp = MathUtils.orderOfMagnitude(lowLon)
            val latExp = MathUtils.orderOfMagnitude(lowLat)

            val stepLonExp = MathUtils.orderOfMagnitude(longitudeStep)
            val stepLatExp = MathUtils.orderOfMagnitude(latitudeStep)

            // Ordered with min/max so each line spans the full visible box.
            val minNS = min(boundingBox().north, boundingBox().south)
            val maxNS = max(boundingBox().north, boundingBox().south)

            // North and south, going west to east
            var ds = floorLon
            while (ds <= ceilLon) {
                val cat = getStepCategory(ds, lonExp, stepLonExp)
                mapView.isInsideBounds(minNS, ds, maxNS, ds, screenStart(), screenEnd(), true)
                drawGridLine(c, screenStart(), screenEnd(), cat)

                ds += longitudeStep
            }

            val minWE = min(boundingBox().west, boundingBox().east)
            val maxWE = max(boundingBox().west, boundingBox().east)

            // East and west, going south to north
            ds = floorLat
            while (ds <= ceilLat) {
                val cat = getStepCategory(ds, latExp, stepLatExp)
                Logger.info("easting step cat: $cat")
                mapView.isInsideBounds(ds, minWE, ds, maxWE, screenStart(), screenEnd(), true)
                drawGridLine(c, screenStart(), screenEnd(), cat)

                ds += latitudeStep
            }

            val mapRot = mapView.mapRotation

            // Extra label offset depending on the map rotation
            val ls = labelTextSize()
            // The constant converts degrees to radians; |sin 2θ| is 0 at 0° and 90° and peaks at
            // 45°, where the offset grows by 3 * ls.
            val rotOffset = abs(sin(2f * mapRot * 0.017453292519943295)).toFloat()
            val offset = latLabelOffset() + rotOffset * (3 * ls)

            // Draw the longitude labels.
            val hStep = getHorizontalStep(mapView, labelStepSize())
            val vStep = getVerticalStep(mapView, labelStepSize())
            ds = MathUtils.ceilToStep(bbWest, hStep)
            // One step past the floor of east, so a label just beyond the visible edge still gets
            // drawn.
            val lastX = MathUtils.floorToStep(bbEast, hStep) + hStep
            while (ds <= lastX) {
                // Labels sit at the -85° end of a segment running to the map center latitude.
                mapView.isInsideBounds(-85.0, ds, mapBounds.latitude, ds, screenStart(), screenEnd(), true)

                latLabels.offset = offset
                latLabels.setText(GeoMath.formatDegrees(ds))
                latLabels.draw(c, screenStart().x, screenStart().y, mapRot)
                ds += hStep
            }

            // Draw the latitude labels.
            ds = MathUtils.ceilToStep(bbSouth, vStep)
            val lastY = min(MathUtils.floorToStep(bbNorth, vStep) + vStep, 85.0)
            while (ds <= lastY) {
                // Latitude labels anchor at floorLon, the west end of the grid.
                mapView.isInsideBounds(ds, floorLon, ds, floorLon + hStep, screenStart(), screenEnd(), true)

                lonLabels.offset = lonLabelOffset()
                lonLabels.setText(GeoMath.formatDegrees(ds))
                lonLabels.draw(c, screenStart().x, screenStart().y, mapRot)
                ds += vStep
            }
        }
    }
}
