package com.miberen.mapapp

import android.content.Context
import android.graphics.Matrix
import android.view.View
import android.widget.ImageView
import app.overlay.Overlay
import model.GeoPoint
import geo.ScreenPoint

/**
 * Base of the overlays whose points the user drags on the map. The optional image view marks the
 * dragged point while a drag runs.
 */
abstract class BaseOverlay(ctx: Context, private val dragView: ImageView?) : Overlay() {

    private var context: Context = ctx

    private val tmpPts = FloatArray(2)

    fun getContext(): Context = context

    fun attachContext(ctx: Context) {
        context = ctx
    }

    /**
     * Projects [gp] to view pixels, then through [matrix] when one is given.
     */
    fun project(mapView: AtlasMapView, gp: GeoPoint, matrix: Matrix?, out: ScreenPoint): ScreenPoint {
        mapView.projectToScreen(gp, out)
        if (matrix != null) {
            tmpPts[0] = out.x
            tmpPts[1] = out.y
            matrix.mapPoints(tmpPts)
            out.x = tmpPts[0]
            out.y = tmpPts[1]
        }
        return out
    }

    fun projectPoint(mapView: AtlasMapView, gp: GeoPoint, matrix: Matrix?, out: ScreenPoint) = project(mapView, gp, matrix, out)

    /** Shows the drag marker while a point is dragged and hides it afterwards. */
    fun notifyDragging(dragging: Boolean) {
        dragView?.visibility = if (dragging) View.VISIBLE else View.GONE
    }

    fun setDragMode(dragging: Boolean) = notifyDragging(dragging)

    /** Centres the drag marker on the view position ([x], [y]). */
    fun moveDragPoint(mapView: AtlasMapView, x: Int, y: Int) {
        val v = dragView ?: return
        v.x = x - v.width / 2f
        v.y = y - v.height / 2f
    }

    fun updateDragPosition(mapView: AtlasMapView, x: Int, y: Int) = moveDragPoint(mapView, x, y)
}
