package com.miberen.mapapp.view

import android.content.Context
import android.text.util.Linkify
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text label for an identifier such as a web address; addresses become links.
 */
class IdLabelView(ctx: Context, attrs: AttributeSet?) : AppCompatTextView(ctx, attrs) {

    init {
        autoLinkMask = Linkify.WEB_URLS
    }
}
