package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.Overlay

/**
 * The coordinate grid on the map (overlay id 12): a lat/lon graticule or the UTM grid, as the
 * grid type setting says. Label size, line colour and width carry over when the type changes.
 */
class GridOverlay(private val ctx: Context, type: CoordinateSystem) : Overlay() {

    enum class CoordinateSystem { LATLON, UTM }

    private var grid: MapOverlay = create(type)

    var type: CoordinateSystem = type
        set(value) {
            if (field != value) {
                field = value
                val old = grid
                grid = create(value).also {
                    it.setTextScale(old.labelTextSize())
                    it.lineColor = old.lineColor
                    it.lineWidth = old.lineWidth
                }
            }
        }

    var labelSize: Float
        get() = grid.labelTextSize()
        set(value) = grid.setTextScale(value)

    var lineColor: Int
        get() = grid.lineColor
        set(value) {
            grid.lineColor = value
        }

    var lineWidth: Float
        get() = grid.lineWidth
        set(value) {
            grid.lineWidth = value
        }

    private fun create(type: CoordinateSystem): MapOverlay = when (type) {
        CoordinateSystem.LATLON -> GraticuleOverlay(ctx)
        CoordinateSystem.UTM -> UtmGridOverlay(ctx)
    }

    override fun getName(ctx: Context): String? = grid.getName(ctx)

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        grid.draw(canvas, mapView, drawTarget, matrix)
    }
}
