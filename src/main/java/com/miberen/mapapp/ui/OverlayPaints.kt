package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint

/**
 * Paints for measured paths and areas: a line over a dark outline and a translucent fill on the
 * map, a normal and a selected line in list thumbnails. Each call gives a new paint.
 */
object OverlayPaints {

    private val LINE_COLOR = Color.rgb(0x33, 0x66, 0xcc)
    private val SELECTED_COLOR = Color.rgb(0xff, 0x88, 0x00)

    private fun dp(ctx: Context, v: Float) = v * ctx.resources.displayMetrics.density

    /** Anti-aliased stroke paint with round joins; colour and width are the caller's. */
    fun basePaint(ctx: Context) = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dp(ctx, 2f)
    }

    fun linePaint(ctx: Context) = basePaint(ctx).apply {
        color = LINE_COLOR
        strokeWidth = dp(ctx, 3f)
    }

    fun outlinePaint(ctx: Context) = basePaint(ctx).apply {
        color = Color.BLACK
        strokeWidth = dp(ctx, 5f)
    }

    fun fillPaint(ctx: Context) = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.argb(0x44, Color.red(LINE_COLOR), Color.green(LINE_COLOR), Color.blue(LINE_COLOR))
    }

    fun normalPaint(ctx: Context) = linePaint(ctx)

    fun selectedPaint(ctx: Context) = linePaint(ctx).apply { color = SELECTED_COLOR }
}
