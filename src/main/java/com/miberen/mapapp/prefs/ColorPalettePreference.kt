/*
 * Shows the color stored under this preference's own key as a filled circle with an outlined
 * border, used as the preference icon. When nothing is stored, red is used. refreshColor() copies
 * the stored color into the fill paint and then redraws the icon. It runs once at construction,
 * and it can be called again after the value changes so the icon stays current. The bitmap is
 * drawn on a background dispatcher and assigned to icon on the main dispatcher.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DialogPreference that shows the stored color as its icon.
 */
class ColorPalettePreference(ctx: Context, set: AttributeSet? = null) : DialogPreference(ctx, set) {

    private val resources: Resources = ctx.resources
    private val size: Int = resources.getDimensionPixelSize(R.dimen.colorIconSize)
    /**
     * The circle is centered in a square bitmap and fills it; for example, a 40 px icon gives a
     * radius of 20.
     */
    private val radius: Float = size.toFloat() / 2f

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.RED
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.circleStrokeWidth)
        color = ContextCompat.getColor(ctx, R.color.strokeColor)
    }

    init {
        refreshColor()
    }

    /**
     * Reloads the stored color and redraws the icon.
     */
    fun refreshColor() {
        // Reads the value at the moment of the call. A later change to the preference is not shown
        // until refreshColor() is called again.
        fillPaint.color = prefs.getInt(key, Color.RED)
        updateIcon()
    }

    private fun updateIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            val d = withContext(Dispatchers.Default) {
                val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)

                // This fill uses the full radius, so it touches the bitmap edges.
                c.drawCircle(radius, radius, radius, fillPaint)
                // A stroke is centered on its path, so shrinking the radius by the stroke width
                // keeps the outline inside the bitmap. For example, with size 40 and a 2 px
                // stroke, the path radius is 18 and the stroke covers 17 to 19.
                c.drawCircle(radius, radius, radius - strokePaint.strokeWidth, strokePaint)

                BitmapDrawable(resources, bmp)
            }

            icon = d
        }
    }
}
