package layers

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * The scale bar shown on its own (overlay id 11), in the style of the scale overlay's resources.
 */
class ScaleBarOverlay(ctx: Context) : ScaleOverlay(
    ctx,
    ctx.resources.getDimension(R.dimen.scaleoverlay_text_size),
    ContextCompat.getColor(ctx, R.color.scaleText),
    ctx.resources.getDimension(R.dimen.lineWidth),
    Color.parseColor("#88ffffff")
)
