package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The progress bar of the map screen and the navigation panel; the callers show, hide and switch
 * it to indeterminate like any progress bar.
 */
class AProgressbar(ctx: Context, attrs: AttributeSet?) : ProgressBar(ctx, attrs)
