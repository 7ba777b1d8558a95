package app.geo

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * Cache for bitmaps, keyed by url.
 */
class BitmapLruCache(size: Int): LruCache<String, Bitmap>(size) {
    constructor(ctx: Context) : this(sizeFor(ctx))

    companion object {
        // room for three screen-sized bitmaps at 4 bytes per pixel
        private fun sizeFor(ctx: Context): Int {
            val displayMetrics = ctx.resources.displayMetrics
            return displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 3
        }
    }

    /**
     * Entries are weighed in bytes to match the byte budget from sizeFor. For example, a 1080x1920
     * screen gives 1080 * 1920 * 4 * 3 = 24,883,200 bytes.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

    fun getBitmap(url: String): Bitmap? {
        return get(url)
    }
}
