package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Progress bar used by the map and navigation screens (indeterminate while waiting).
 */
class AProgressbar(ctx: Context, attrs: AttributeSet?) : ProgressBar(ctx, attrs)
