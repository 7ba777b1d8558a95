package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * Container for a label and a value.
 */
open class CLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet?, setCompoundDrawablePaddings: Boolean = true) : BaseLabelView(context, attrs, setCompoundDrawablePaddings, bottomLeftIsText = false)
