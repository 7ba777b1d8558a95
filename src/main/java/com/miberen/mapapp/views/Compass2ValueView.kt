package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * Compass with a north needle.
 */
class Compass2ValueView(ctx: Context, attrs: AttributeSet?) : CompassRose(ctx, attrs, true)
