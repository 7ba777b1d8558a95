package app.geo

import android.content.Context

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
}
