package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import overlay.RefreshableOverlay

/**
 * The scale bar shown on its own (overlay id 11), in the style of the scale overlay's resources.
 * Its bar is at most [getBaseLengthInPix] long unless the map screen gives it more room.
 */
class ScaleBarOverlay(ctx: Context) : ScaleOverlay(
    ctx,
    ctx.resources.getDimension(R.dimen.scaleoverlay_text_size),
    ContextCompat.getColor(ctx, R.color.scaleText),
    ctx.resources.getDimension(R.dimen.lineWidth),
    Color.parseColor("#88ffffff")
), RefreshableOverlay {

    private val baseLength = ctx.resources.getDimension(R.dimen.scalebar_base_length)

    private var maxLength = baseLength

    fun getBaseLengthInPix(): Float = baseLength

    /**
     * @return true if the maximum length changed (the map must be redrawn)
     */
    fun setMaxLengthInPix(lengthPx: Float): Boolean {
        if (lengthPx == maxLength) return false
        maxLength = lengthPx
        return true
    }

    override fun maxLengthPx(canvas: Canvas): Float = maxLength

    /**
     * Back to the base length; the map screen sets the room it has for the new view again.
     */
    override fun refresh() {
        maxLength = baseLength
    }
}
