package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that owns the bitmaps handed to setImageBitmap: the one it showed before is
 * recycled when another is set.
 */
class ImageViewWRecycle(ctx: Context, attrs: AttributeSet?) : AppCompatImageView(ctx, attrs) {

    private var ownBitmap: Bitmap? = null

    override fun setImageBitmap(bm: Bitmap?) {
        val old = ownBitmap
        super.setImageBitmap(bm)
        ownBitmap = bm
        if (old != null && old !== bm && !old.isRecycled) {
            old.recycle()
        }
    }
}
