package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Vertical group of views under a title (android:title).
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    init {
        orientation = VERTICAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title))
        val title = a.getText(0)
        a.recycle()
        if (title != null) addView(TextView(ctx).apply { text = title })
    }
}
