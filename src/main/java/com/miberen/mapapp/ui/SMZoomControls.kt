package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Zoom in / zoom out buttons with the current zoom level between them. Clicks go to the
 * [ZoomClickListener]; the level in the middle reports center clicks.
 */
class SMZoomControls(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    enum class Type(val sizeDp: Int) { Normal(48), Large(64) }

    /** The same sizes under the name the preference handler uses. */
    object ZoomType {
        val Normal = Type.Normal
        val Large = Type.Large
    }

    interface ZoomClickListener {
        fun onZoomInClick()
        fun onZoomOutClick()
        fun onZoomCenterClick()
        fun onZoomCenterLongClick(): Boolean
    }

    private val zoomIn = Button(ctx).apply { text = "+" }
    private val zoomLevel = TextView(ctx).apply { gravity = Gravity.CENTER }
    private val zoomOut = Button(ctx).apply { text = "\u2212" }
    private var listener: ZoomClickListener? = null

    init {
        orientation = VERTICAL
        addView(zoomIn)
        addView(zoomLevel)
        addView(zoomOut)
        setType(Type.Normal)
        zoomIn.setOnClickListener { listener?.onZoomInClick() }
        zoomOut.setOnClickListener { listener?.onZoomOutClick() }
        zoomLevel.setOnClickListener { listener?.onZoomCenterClick() }
        zoomLevel.setOnLongClickListener { listener?.onZoomCenterLongClick() ?: false }
    }

    fun setType(type: Type) {
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type.sizeDp.toFloat(), resources.displayMetrics).toInt()
        for (b in arrayOf(zoomIn, zoomOut)) {
            b.layoutParams = LayoutParams(size, size)
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, type.sizeDp / 2f)
        }
        zoomLevel.layoutParams = LayoutParams(size, LayoutParams.WRAP_CONTENT)
    }

    fun setOnZoomClickListener(listener: ZoomClickListener?) {
        this.listener = listener
    }

    fun setZoomLevel(level: Int) {
        zoomLevel.text = level.toString()
    }

    fun setIsZoomInEnabled(enabled: Boolean) {
        zoomIn.isEnabled = enabled
    }

    fun setIsZoomOutEnabled(enabled: Boolean) {
        zoomOut.isEnabled = enabled
    }
}
