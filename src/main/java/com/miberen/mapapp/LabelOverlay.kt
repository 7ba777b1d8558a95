package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.Overlay

class LabelOverlay(ctx: Context) : Overlay() {

    /** Text size of the labels (the waypoint text size setting). */
    var textSize = 0f

    constructor(ctx: Context, textSize: Float) : this(ctx) {
        this.textSize = textSize
    }

    /** Called when the view model holding this overlay is cleared. */
    fun release() = recycle()

    /**
     * Leaves the canvas untouched. This overlay only supplies a title.
     */
    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarger: Overlay.DrawTarget, matrix: Matrix?) {
    }

    /**
     * Title comes from string resources, so it follows the device locale.
     */
    override fun getTitle(ctx: Context): String  = ctx.getString(R.string.labelOverlayTitle)
}
