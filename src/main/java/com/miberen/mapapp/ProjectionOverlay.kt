/*
 * Declares a map overlay that holds a projection manager and a zoom level, and whose draw step
 * renders nothing.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.Overlay

class ProjectionOverlay(
    ctx: Context,
    private val projectionRegistry: ProjectionManager,
    private var zoom: Int
) : Overlay() {

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarger: Overlay.DrawTarget, matrix: Matrix) {
    }

}
