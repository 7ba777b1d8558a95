package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import app.overlay.Overlay
import geo.ScreenPoint
import model.BoundingBox
import model.GeoPoint
import model.Route
import overlay.RefreshableOverlay
import waypoints.RouteDatabase

/**
 * The route on the map: its points joined by a line, start and end icons, and, while a route is
 * followed, a dashed line from the current location to the next route point.
 */
class RouteOverlay(ctx: Context, color: Int, width: Float) : Overlay(), RefreshableOverlay {

    private val appContext = ctx.applicationContext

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

    /** 1 while single route points (by id) are shown, 0 for a stored route or nothing. */
    private var mode = 0

    /** The stored route shown, -1 for none. */
    private var shownRouteId = -1L

    fun setPoints(ids: List<Long>, routePoints: List<GeoPoint>) {
        points.clear()
        for (i in ids.indices) points[ids[i]] = routePoints[i]
        mode = 1
        shownRouteId = -1L
    }

    fun getMode(): Int = mode

    /** The ids of the route points shown, in route order. */
    fun getPointIds(): List<Long> = points.keys.toList()

    /** Shows the stored [route]: its points in order. */
    fun setStyle(route: Route) {
        points.clear()
        route.points.forEachIndexed { i, p -> points[i.toLong()] = p }
        mode = 0
        shownRouteId = route.info.id
    }

    /** The box around the shown route if it is one of [routeIds], else null. */
    fun getBoundingBox(routeIds: LongArray): BoundingBox? =
        if (shownRouteId != -1L && shownRouteId in routeIds && points.isNotEmpty()) BoundingBox.fromPoints(points.values.toList()) else null

    /** Reads the stored route shown again (it was changed or deleted). */
    override fun refresh() {
        if (mode != 0 || shownRouteId == -1L) return
        val route = RouteDatabase.getInstance(appContext).load(appContext, shownRouteId)
        if (route != null) {
            setStyle(route)
        } else {
            points.clear()
            shownRouteId = -1L
        }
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
