package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that recycles the bitmap it showed when a new bitmap replaces it.
 */
class ImageViewWRecycle(ctx: Context, attrs: AttributeSet?) : AppCompatImageView(ctx, attrs) {

    private var shown: Bitmap? = null

    override fun setImageBitmap(bm: Bitmap?) {
        val old = shown
        super.setImageBitmap(bm)
        shown = bm
        if (old != null && old !== bm && !old.isRecycled) old.recycle()
    }
}
