package app.geo

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

object HtmlTextUtils {
    /**
     * set the specified text on the TextView or hide the view if text is null
     * @param tv the TextView
     * @param text the text to show. If `null` or blank, the TextView gets hidden
     * @param fromHtml if `true`: text is HTML-decoded
     */
    fun setTextOrHide(tv: TextView, text: String?, fromHtml: Boolean = false) {
        // Whitespace-only text hides the view as well.
        if (text == null || text.isBlank()) {
            tv.visibility = View.GONE
        } else {
            if (fromHtml) {
                tv.text = fromHtml(text)
            } else {
                tv.text = text
            }

            // Set explicitly because an earlier call may have hidden this view.
            tv.visibility = View.VISIBLE
        }
    }

    /**
     * set the specified text on the TextView or replace it with `nullValue` if text is null
     * @param tv the TextView
     * @param text the text to show. If `null` or blank, `nullValue` is shown instead
     * @param fromHtml if `true`: text is HTML-decoded
     */
    fun setTextOrDefault(tv: TextView, text: String?, nullValue: String, fromHtml: Boolean = false) {
        if (text == null || text.isBlank()) {
            // nullValue is always set as plain text, even when fromHtml is true.
            tv.text = nullValue
        } else {
            if (fromHtml) {
                tv.text = fromHtml(text)
            } else {
                tv.text = text
            }
        }
    }

    /* convert HTML-String to formatted text */
    fun fromHtml(s: String): CharSequence {
        val result: Spanned
        // The flags overload needs API 24 (N). Older versions use the deprecated single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            result = Html.fromHtml(s)
        }
        return result
    }

    /**
     * simple HTML-specific formatting of text
     * all args are HTML-escaped before inserting into the HTML-String
     */
    @Suppress("DEPRECATION")
    fun formatEscaped(context: Context, resId: Int, vararg args: String): CharSequence {
        val escapedArgs = ArrayList<String>()
        // Arguments are escaped so markup inside them shows as literal text instead of being
        // interpreted.
        args.forEach {escapedArgs.add(TextUtils.htmlEncode(it))}
        // getText keeps the resource's styling. Turning it into HTML lets String.format fill the
        // placeholders while that styling survives, and fromHtml restores it afterwards.
        val htmlFormat = toHtmlString(SpannedString(context.getText(resId)))
        val formatted = String.format(htmlFormat, *escapedArgs.toTypedArray())
        return fromHtml(formatted)
    }

    /* convert formatted text to HTML-String */
    fun toHtmlString(s: Spanned): String {
        val result: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.toHtml(s, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
        } else {
            @Suppress("DEPRECATION")
            result = Html.toHtml(s)
        }
        return result
    }
}
