/*
 * Draws a fixed crosshair at the middle of the map view, sized in density-independent units; it
 * ignores the map position, so it stays in place while the map moves.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.overlay.Overlay

/**
 * A crosshair on the centre of the map view.
 */
class CrosshairOverlay(ctx: Context) : Overlay() {

    private val density = ctx.resources.displayMetrics.density
    /**
     * Half the length of each bar: at density 2 this is 32 px, so each bar spans 64 px.
     */
    private val arm = 16 * density
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 4 * density
        color = Color.WHITE
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * density
        color = Color.BLACK
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val v = mapView as View
        val cx = v.width / 2f
        val cy = v.height / 2f
        // The wide white stroke is drawn first and the thin black one over it, giving the black
        // cross a white edge.
        for (p in listOf(outline, line)) {
            canvas.drawLine(cx - arm, cy, cx + arm, cy, p)
            canvas.drawLine(cx, cy - arm, cx, cy + arm, p)
        }
    }
}
