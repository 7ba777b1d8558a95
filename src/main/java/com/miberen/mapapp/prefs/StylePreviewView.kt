package com.miberen.mapapp.prefs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** The background of a style preview: a light checkerboard, so see-through colours show as such. */
object StylePreviewView {

    private val light = Paint().apply { color = Color.WHITE }
    private val dark = Paint().apply { color = Color.LTGRAY }

    /** Fills [w] x [h] of [c] with squares of side [cellLen] (the whole area when it is below 1). */
    fun drawPreview(c: Canvas, w: Int, h: Int, cellLen: Int) {
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), light)
        if (cellLen < 1) return
        for (y in 0 until h step cellLen) {
            for (x in 0 until w step cellLen) {
                if ((x / cellLen + y / cellLen) % 2 == 1) {
                    c.drawRect(x.toFloat(), y.toFloat(), (x + cellLen).toFloat(), (y + cellLen).toFloat(), dark)
                }
            }
        }
    }
}
