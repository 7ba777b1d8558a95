package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * Compass rose with the cardinal letters.
 */
class CompassValueView(ctx: Context, attrs: AttributeSet?) : CompassRose(ctx, attrs, false)
