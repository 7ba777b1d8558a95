package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import app.overlay.Overlay
import geo.ScreenPoint
import model.GeoPoint

/**
 * The route on the map: its points joined by a line, start and end icons, and, while a route is
 * followed, a dashed line from the current location to the next route point.
 */
class RouteOverlay(ctx: Context, color: Int, width: Float) : Overlay() {

    private val icons = MapIcons(ctx)

    /** Route points by their database id, in route order. */
    private val points = LinkedHashMap<Long, GeoPoint>()

    /** Line colour of each route (index 0 is the main route). */
    private val colors = arrayListOf(color)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = width
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        this.color = color
    }

    private val nextPaint = Paint(linePaint).apply {
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(width * 3, width * 2), 0f)
    }

    private val path = Path()
    private val sp = ScreenPoint()
    private var location: Location? = null

    /** The point a followed route goes to next, or null while no route is followed. */
    var nextRoutePoint: GeoPoint? = null

    var showStartIcon = true
    var showEndIcon = true

    var lineWidth: Float
        get() = linePaint.strokeWidth
        set(value) {
            linePaint.strokeWidth = value
            nextPaint.strokeWidth = value
        }

    val pointCount: Int
        get() = points.size

    fun setPoints(ids: List<Long>, routePoints: List<GeoPoint>) {
        points.clear()
        for (i in ids.indices) points[ids[i]] = routePoints[i]
    }

    fun setColor(index: Int, color: Int) {
        while (colors.size <= index) colors.add(color)
        colors[index] = color
        if (index == 0) {
            linePaint.color = color
            nextPaint.color = color
        }
    }

    fun removeIds(ids: List<Long>) {
        ids.forEach { points.remove(it) }
    }

    fun updateLocation(location: Location) {
        this.location = location
    }

    override fun getTitle(ctx: Context): String? = null

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val route = points.values.toList()
        if (route.isEmpty()) return
        path.reset()
        route.forEachIndexed { i, gp ->
            mapView.projectToScreen(gp, sp)
            if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
        }
        canvas.drawPath(path, linePaint)

        val next = nextRoutePoint
        val loc = location
        if (next != null && loc != null) {
            mapView.projectToScreen(GeoPoint.fromLocation(loc), sp)
            val x = sp.x
            val y = sp.y
            mapView.projectToScreen(next, sp)
            canvas.drawLine(x, y, sp.x, sp.y, nextPaint)
        }

        if (showStartIcon) {
            mapView.projectToScreen(route.first(), sp)
            icons.iconFor(MapIcons.MapIconType.TrackStart).draw(canvas, sp.x, sp.y)
        }
        if (showEndIcon && route.size > 1) {
            mapView.projectToScreen(route.last(), sp)
            icons.iconFor(MapIcons.MapIconType.TrackEnd).draw(canvas, sp.x, sp.y)
        }
    }
}
