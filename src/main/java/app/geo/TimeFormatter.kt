package app.geo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** ISO 8601 times as GPX, KML and TCX files write them, in UTC ("2024-01-31T14:25:01Z"). */
object TimeFormatter {

    private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @JvmStatic
    fun format(time: Long): String = format(Date(time))

    @JvmStatic
    fun format(date: Date?): String = if (date == null) "" else formatter("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date)

    /** Reads times with or without fractional seconds, with "Z", a "+hh:mm" offset or none (UTC). */
    @JvmStatic
    @Throws(ParseException::class)
    fun parse(text: String): Date {
        val s = text.trim().replace(Regex("(:\\d{2})\\.(\\d+)")) { m ->
            m.groupValues[1] + "." + (m.groupValues[2] + "00").take(3)
        }
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss")) {
            try {
                return formatter(pattern).parse(s)!!
            } catch (e: ParseException) {
                // try the next form
            }
        }
        throw ParseException("Unparseable time: $text", 0)
    }
}
