package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.overlay.Overlay
import geo.ScreenPoint
import model.GeoPoint

/**
 * Shows the points of a route segment the map moves to (for checking the animation): each point
 * as a dot, joined in order.
 */
class RouteDebugOverlay(ctx: Context) : Overlay() {

    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.MAGENTA
        strokeWidth = 2 * density
    }
    private val sp = ScreenPoint()
    private var segment: List<GeoPoint> = emptyList()

    fun setSegment(points: List<GeoPoint>) {
        segment = ArrayList(points)
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        var lastX = 0f
        var lastY = 0f
        segment.forEachIndexed { i, p ->
            mapView.projectToScreen(p, sp)
            if (i > 0) canvas.drawLine(lastX, lastY, sp.x, sp.y, paint)
            canvas.drawCircle(sp.x, sp.y, 3 * density, paint)
            lastX = sp.x
            lastY = sp.y
        }
    }
}
