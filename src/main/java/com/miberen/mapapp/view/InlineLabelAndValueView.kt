package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet

/**
 * Label and value on one line.
 */
class InlineLabelAndValueView(ctx: Context, attrs: AttributeSet?) : LabelAndValueView(ctx, attrs, true)
