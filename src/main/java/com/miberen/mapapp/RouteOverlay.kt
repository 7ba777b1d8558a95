package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.MotionEvent
import app.overlay.Overlay
import geo.ScreenPoint
import model.BoundingBox
import model.GeoPoint
import model.Route
import overlay.RefreshableOverlay
import waypoints.RouteDatabase
import kotlin.math.hypot

/**
 * The route on the map: its points joined by a line, start and end icons, and, while a route is
 * followed, a dashed line from the current location to the next route point. Stored routes shown
 * on the map are drawn too, each in its colour, and can be tapped.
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

    /** 1 while single route points (by id) are shown, 0 for stored routes or nothing. */
    private var mode = 0

    /** The stored routes shown, by route id, and their points as last drawn on screen. */
    private val routes = LinkedHashMap<Long, List<GeoPoint>>()
    private val drawnRoutes = HashMap<Long, FloatArray>()

    private val touchSlop = 12 * ctx.resources.displayMetrics.density

    /** The route [hitTest] found, -1 for none. */
    var routeId = -1L
        private set

    fun setPoints(ids: List<Long>, routePoints: List<GeoPoint>) {
        points.clear()
        for (i in ids.indices) points[ids[i]] = routePoints[i]
        mode = 1
    }

    fun getMode(): Int = mode

    /** The ids of the route points shown, in route order. */
    fun getPointIds(): List<Long> = points.keys.toList()

    /** Shows the stored [route] (again, if it is shown already) with the other stored routes. */
    fun setStyle(route: Route) {
        routes[route.info.id] = ArrayList(route.points)
        mode = 0
    }

    /** Shows the stored routes [ids] that exist. */
    fun addRoute(ids: LongArray) {
        val db = RouteDatabase.getInstance(appContext)
        ids.forEach { id -> db.load(appContext, id)?.let { setStyle(it) } }
    }

    /** The line colour of the shown route [id]: the colours by position, the main colour beyond them. */
    fun getRouteColor(id: Long): Int {
        val index = routes.keys.indexOf(id)
        return if (index in colors.indices) colors[index] else colors[0]
    }

    /** The box around the shown routes among [routeIds], null if none of them is shown. */
    fun getBoundingBox(routeIds: LongArray): BoundingBox? {
        val pts = routeIds.flatMap { routes[it] ?: emptyList() }
        return if (pts.isEmpty()) null else BoundingBox.fromPoints(pts)
    }

    /** Reads the stored routes shown again; deleted ones are no longer shown. */
    override fun refresh() {
        val db = RouteDatabase.getInstance(appContext)
        for (id in routes.keys.toList()) {
            val route = db.load(appContext, id)
            if (route != null) routes[id] = ArrayList(route.points) else routes.remove(id)
        }
    }

    /**
     * @return true if the touch is within reach of a drawn stored route; [routeId] names it.
     */
    fun hitTest(event: MotionEvent): Boolean {
        routeId = -1L
        for ((id, xy) in drawnRoutes) {
            val n = xy.size / 2
            for (i in 0 until n) {
                val j = if (i + 1 < n) i + 1 else i
                if (distToSegment(event.x, event.y, xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1]) <= touchSlop) {
                    routeId = id
                    return true
                }
            }
        }
        return false
    }

    private fun distToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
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
        drawnRoutes.clear()
        val mainColor = linePaint.color
        for ((id, pts) in routes) {
            if (pts.isEmpty()) continue
            val xy = FloatArray(pts.size * 2)
            path.reset()
            pts.forEachIndexed { i, gp ->
                mapView.projectToScreen(gp, sp)
                xy[i * 2] = sp.x
                xy[i * 2 + 1] = sp.y
                if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
            }
            linePaint.color = getRouteColor(id)
            canvas.drawPath(path, linePaint)
            drawnRoutes[id] = xy
        }
        linePaint.color = mainColor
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
