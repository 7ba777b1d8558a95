package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.R.string as AppStrings
import app.overlay.Overlay

class LabelOverlay(ctx: Context) : Overlay() {

    /**
     * Leaves the canvas untouched. This overlay only supplies a title.
     */
    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarger: Overlay.DrawTarget, matrix: Matrix) {
    }

    /**
     * Title comes from string resources, so it follows the device locale.
     */
    override fun getTitle(ctx: Context): String  = ctx.getString(AppStrings.labelOverlayTitle)
}
