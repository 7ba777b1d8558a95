/*
 * Collects each location fix the listener receives and draws the track as dots, thinned by their
 * distance on screen, with the start icon at the first fix. updateLocation, draw and cleanup all
 * lock the same point list, so adding, drawing and clearing never overlap.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import geo.ScreenPoint
import model.GeoPoint
import model.LocationUpdate

/**
 * The live track as a chain of dots, one per recorded fix, with the start icon at the first fix.
 */
class LiveTrackLineOverlay(
    ctx: Context,
    color: Int,
    private val density: Float,
    startIcon: MapIcons.MapIconType
) : BaseLocationListener(ctx) {

    private val icon = MapIcons(ctx).iconFor(startIcon)
    private val points = ArrayList<GeoPoint>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }
    /**
     * Reused for every projection in draw, so drawing needs no new screen point per fix.
     */
    private val sp = ScreenPoint()

    override var overlayColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }

    /** The dot diameter. */
    override var lineWidth: Float = 4 * density

    override fun updateLocation(loc: Location, locUpdate: LocationUpdate?, changingView: Boolean) {
        synchronized(points) {
            // Each fix is appended; the list only shrinks in cleanup.
            points.add(GeoPoint.fromLocation(loc))
        }
    }

    override fun onZoomChanged(zoom: Int) {}

    override fun onScaleChanged(scale: Float) {}

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        synchronized(points) {
            // With no fixes, neither dots nor the icon are drawn.
            if (points.isEmpty()) return
            var lastX = Float.NaN
            var lastY = Float.NaN
            for (p in points) {
                mapView.projectToScreen(p, sp)
                // Fixes closer than one dot to the last drawn one are skipped.
                if (lastX.isNaN() || Math.hypot((sp.x - lastX).toDouble(), (sp.y - lastY).toDouble()) >= lineWidth) {
                    // With lineWidth 8 px, a fix 5 px from the last drawn dot is skipped, while
                    // one 8 px away gets a dot of radius 4, so the dots just touch.
                    canvas.drawCircle(sp.x, sp.y, lineWidth / 2, paint)
                    lastX = sp.x
                    lastY = sp.y
                }
            }
            // The icon is drawn after the dots, so it sits on top of them at the start.
            mapView.projectToScreen(points[0], sp)
            icon.draw(canvas, sp.x, sp.y)
        }
    }

    override fun cleanup() {
        synchronized(points) { points.clear() }
    }
}
