/*
 * Draws a navigated route over the map, with start and end markers and extra on-screen detail.
 * Each draw call first fills pointStore with the map's visible box, and every later visibility
 * test in the pass reads that box. The scratch points tempPoint, segmentStart and segmentEnd are
 * shared by all drawing methods, so one projection's x and y must be read before the next
 * projection overwrites them. Nothing is drawn while route is null.
 */
package app.navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import model.BoundingBox
import model.GeoPoint2
import geo.ScreenPoint
import app.overlay.Overlay
import navigation.RouteModel
import navigation.RoutePoint
import app.geo.GeoMath
import app.geo.GeometryUtils

/**
 * An overlay to draw a navigated route.
 */
class NavigableRouteOverlay(ctx: Context) : Overlay() {

    var route: RouteModel? = null
    var currentPosition: GeoPoint2? = null

    /**
     * Refilled with the visible map area at the start of every draw; drawRouteDetails and
     * drawPolyline read it and rely on draw having filled it first.
     */
    private val pointStore = BoundingBox()
    private val segmentStore = GeometryUtils()
    private val distanceCalculator = GeoMath()

    private val routeStrokePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(R.dimen.route_line_width)
        style = Paint.Style.STROKE
        color = Color.BLUE
    }
    /**
     * The copy constructor takes over anti-aliasing, width and stroke style from routeStrokePaint,
     * so only the colour differs.
     */
    private val routeHighlightPaint = Paint(routeStrokePaint).apply {
        color = Color.YELLOW
    }

    /**
     * Drawn under each route line with its own width, so it shows as a border whenever it is wider
     * than the route line.
     */
    private val routeCasingPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(R.dimen.route_casing_width)
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val markerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }
    private val endpointRadius = ctx.resources.getDimension(R.dimen.route_endpoint_radius)
    private val startColor = Color.GREEN
    private val endColor = Color.RED

    /**
     * Reused for every single-point projection, so callers copy x and y out before projecting
     * again.
     */
    private val tempPoint = ScreenPoint()

    private val segmentStart = ScreenPoint()
    private val segmentEnd = ScreenPoint()

    private val dimmedSegmentPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.segment_bounds_width)
        color = Color.parseColor("#99cc3333")
    }
    private val activeSegmentPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.segment_line_width)
        color = Color.YELLOW
    }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = Color.RED
        textSize = ctx.resources.getDimension(R.dimen.labelTextSize)
    }

    private val connectorPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(R.dimen.segment_line_width)
        color = Color.MAGENTA
    }

    private val pointPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }
    /**
     * Uses the same dimension as the casing width.
     */
    private val pointRadius = ctx.resources.getDimension(R.dimen.route_casing_width)

    override fun getTitle(ctx: Context): String = "NavigableRouteOverlay"

    override fun draw(c: Canvas, mapView: AtlasMapView, drawTarget: Overlay.DrawTarget, matrix: Matrix?) {
        val route = this.route ?: return

        // Must run before the segment loop and drawRouteDetails, which test points against this
        // box.
        mapView.fillVisibleBoundingBox(pointStore)

        // Tests only each segment's start point, so a segment that starts off screen is skipped
        // whole, even if its later points are visible.
        route.segments.forEach { seg ->
            if (pointStore.contains(seg.start)) {
                drawPolyline(c, mapView, seg.points)
            }
        }

        val first = route.firstPoint
        if (first != null && pointStore.contains(first)) {
            mapView.projectToScreen(first, tempPoint)
            markerPaint.color = startColor
            c.drawCircle(tempPoint.x, tempPoint.y, endpointRadius, markerPaint)
        }

        val last = route.lastPoint
        if (last != null && pointStore.contains(last)) {
            mapView.projectToScreen(last, tempPoint)
            markerPaint.color = endColor
            c.drawCircle(tempPoint.x, tempPoint.y, endpointRadius, markerPaint)
        }

        // Called last so the details are painted over the route and its markers.
        drawRouteDetails(c, mapView, route)
    }

    private fun drawRouteDetails(c: Canvas, mapView: AtlasMapView, route: RouteModel) {
        var segmentCount = 0
        route.segments.forEach { seg ->
            if (pointStore.contains(seg.start)) {
                // Active segments use activeSegmentPaint and the others use dimmedSegmentPaint;
                // the counter covers only visible starts, matching the segments that draw renders.
                segmentStore.drawPoint(c, mapView, seg.start, if (!seg.active) dimmedSegmentPaint else activeSegmentPaint)
                segmentCount++
            }
        }

        route.currentLeg?.also { leg ->
            mapView.projectToScreen(leg.start, tempPoint)
            // Copied out because the next projection reuses tempPoint.
            val cX = tempPoint.x
            val cY = tempPoint.y
            mapView.projectToScreen(leg.end, tempPoint)
            c.drawLine(cX, cY, tempPoint.x, tempPoint.y, connectorPaint)
        }

        // Unlike the start and end markers, these three are drawn without testing the visible box.
        drawMarker(c, mapView, route.currentPoint, Color.MAGENTA)
        drawMarker(c, mapView, currentPosition, Color.YELLOW)
        drawMarker(c, mapView, route.lastLocation, Color.CYAN)

        val tmH = (mapView as View).height
        // Raw pixels: the label baseline sits 42 px above the view's bottom edge, 32 px from the
        // left.
        val y = tmH - 42f
        c.drawText("Drawn Segments: $segmentCount", 32f, y, labelPaint)
    }

    private fun drawMarker(c: Canvas, mapView: AtlasMapView, point: GeoPoint2?, color: Int) {
        if (point == null) return

        mapView.projectToScreen(point, tempPoint)
        pointPaint.color = color
        c.drawCircle(tempPoint.x, tempPoint.y, pointRadius, pointPaint)
    }

    /**
     * list.first() throws on an empty list, so each segment needs at least one point.
     */
    private fun drawPolyline(c: Canvas, mapView: AtlasMapView, list: List<RoutePoint>) {
        val n = list.size
        var pt1 = list.first()

        mapView.projectToScreen(pt1, segmentStart)
        var isFirstSegment = true
        for (i in 1 until n) {
            val pt2 = list[i]
            // Pieces that fail this test against the visible box are skipped and not drawn.
            var isSegmentValid = distanceCalculator.lineIntersectsBox(pt1, pt2, pointStore)
            if (isSegmentValid) {
                // Until the first skip, segmentStart already holds the previous end, so no new
                // projection is needed. After any skip, every drawn piece projects pt1 again so it
                // does not join onto a stale end.
                if (!isFirstSegment) mapView.projectToScreen(pt1, segmentStart)
                mapView.projectToScreen(pt2, segmentEnd)

                c.drawLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, routeCasingPaint)
                // The colour depends on the piece's end point: yellow when pt2 is active, blue
                // when it is not.
                c.drawLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, if (pt2.active) routeHighlightPaint else routeStrokePaint)

                segmentStart.set(segmentEnd)
            } else {
                isFirstSegment = false
            }

            pt1 = pt2
        }
    }
}
