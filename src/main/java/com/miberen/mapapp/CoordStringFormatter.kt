package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat

/** Small text helpers: joining parts into one string, resource strings, HTML text. */
object CoordStringFormatter {

    /** Joins the parts' texts in order, e.g. format("ET ", speed) or format(a, " / ", b). */
    @JvmStatic
    fun format(vararg parts: Any?): String {
        val sb = StringBuilder()
        for (p in parts) sb.append(p)
        return sb.toString()
    }

    @JvmStatic
    fun getString(ctx: Context, resId: Int): String = ctx.getString(resId)

    @JvmStatic
    fun formatString(ctx: Context, resId: Int): String = ctx.getString(resId)

    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
