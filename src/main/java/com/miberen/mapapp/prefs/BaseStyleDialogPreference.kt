/*
 * Reads a line color and line width from the default shared preferences and renders a preview icon
 * for a dialog preference. When a key has no stored value, the default comes from PrefDefaults.
 * The constructor loads both values and then starts rendering the icon. Rendering happens off the
 * main thread: it draws the StylePreviewView background, then the overlay that the subclass
 * returns from getStyle(). Subclasses read the loaded values through the protected color,
 * lineWidth and resources2 getters.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import app.overlay.Overlay
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseStyleDialogPreference(
    ctx: Context,
    private val colorPreferenceKey: String,
    private val lineWidthPreferenceKey: String,
    set: AttributeSet?
) : DialogPreference(ctx, set) {

    private val resources: Resources = ctx.resources
    private val iconSizePx = resources.getDimensionPixelSize(R.dimen.styleIconSize)

    /**
     * This starting value is replaced in init by loadValues().
     */
    private var lineWidthF: Float = resources.getDimension(R.dimen.defaultLineWidth)
    private var colorI: Int = Color.BLACK

    protected val color: Int
        get() = colorI

    protected val lineWidth: Float
        get() = lineWidthF

    protected val resources2: Resources
        get() = resources

    private var prefs: SharedPreferences
    private var settings: PrefDefaults

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        settings = PrefDefaults.getInstance(ctx)

        loadValues()

        updateIcon()
    }

    private fun loadValues() {
        // The PrefDefaults entry for each key must have the matching type (Int for color, Float
        // for line width), or the cast throws during construction.
        colorI = prefs.getInt(colorPreferenceKey, settings.getDefault(colorPreferenceKey) as Int)
        lineWidthF = prefs.getFloat(lineWidthPreferenceKey, settings.getDefault(lineWidthPreferenceKey) as Float)
    }

    protected abstract fun getStyle(): Overlay


    private fun updateIcon() {
        // The bitmap is drawn on Dispatchers.Default, and the result is handed back to the Main
        // dispatcher so that icon is set on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val d = withContext(Dispatchers.Default) {
                val bmp = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)
                // This is one eighth of the icon side, in integer division; for example, a 48 px
                // icon gives 6.
                val lineLen = iconSizePx / 8

                StylePreviewView.drawPreview(c, iconSizePx, iconSizePx, lineLen)

                // The subclass overlay is drawn after the background, so it appears on top of it.
                getStyle().drawPreview(c)

                BitmapDrawable(resources, bmp)
            }

            icon = d
        }

    }
}
