package app.geo

import android.content.Context
import android.icu.lang.UScript
import android.icu.text.Transliterator
import android.os.Build

/**
 * Small string helpers for labels and hints.
 */
object StringUtil {

    /**
     * [s] cut to at most [max] characters; with [ellipsis] a cut string ends in "…" within [max].
     */
    @JvmStatic
    fun truncate(s: String, max: Int, ellipsis: Boolean): String = when {
        s.length <= max -> s
        ellipsis && max > 0 -> s.substring(0, max - 1) + "…"
        else -> s.substring(0, maxOf(max, 0))
    }

    /** The file extensions as one hint line: "gpx, kml, kmz". */
    @JvmStatic
    fun join(exts: Array<String>): String = exts.joinToString(", ")

    /** The string [resId] followed by [parts], e.g. "Distance" + ": " + "1.2 km". */
    @JvmStatic
    fun concat(ctx: Context, resId: Int, vararg parts: String): String =
        ctx.getString(resId) + parts.joinToString("")

    /** [concat] with the parts as an array, the form the tracking service calls. */
    @JvmStatic
    fun joinLabel(ctx: Context, resId: Int, parts: Array<String>): String = concat(ctx, resId, *parts)

    /**
     * [text] written in the script with the ICU script code [script] (e.g. 25 = Latin); with
     * [ascii] accents are dropped as well. Before Android 10 (no ICU Transliterator) the text stays as it is.
     */
    @JvmStatic
    fun transliterate(text: String, script: Int, ascii: Boolean): String {
        if (Build.VERSION.SDK_INT < 29) return text
        val id = "Any-" + UScript.getName(script) + if (ascii) "; Latin-ASCII" else ""
        return try {
            Transliterator.getInstance(id).transliterate(text)
        } catch (e: IllegalArgumentException) {
            text
        }
    }
}
