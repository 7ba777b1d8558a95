package app.geo

import android.content.Context
import android.text.format.DateUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates and times for display. An instance follows the device's date order and 12/24-hour
 * setting; the companion uses the locale's medium date and short time.
 */
class DateFormatHelper(ctx: Context) {

    private val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(ctx)
    private val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(ctx)

    /** The date alone, e.g. in the date-range fields; [parse] reads it back. */
    fun format(ts: Long): String = dateFormat.format(Date(ts))

    /** Reads a date written by [format]; throws [java.text.ParseException] on other text. */
    fun parse(text: String): Long = dateFormat.parse(text)!!.time

    fun formatDate(ts: Long): String = dateFormat.format(Date(ts))

    fun formatDateTime(ts: Long): String = dateFormat.format(Date(ts)) + " " + timeFormat.format(Date(ts))

    /** The time of day, with the date only when it is not today. */
    fun formatTimestamp(ts: Long): String =
        if (DateUtils.isToday(ts)) timeFormat.format(Date(ts)) else formatDateTime(ts)

    /** How long ago a moment was, e.g. "5 minutes ago". */
    object DurationFormatter {
        fun format(ts: Long): String = DateUtils.getRelativeTimeSpanString(ts).toString()
    }

    companion object {
        fun format(ts: Long): String =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date(ts))

        fun formatDate(ts: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ts))

        fun formatDateTime(ts: Long): String =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ts))

        fun formatNow(): String = formatDateTime(System.currentTimeMillis())

        fun formatDuration(millis: Long): String = DistanceUnits.formatDuration(millis)

        /** The current time for file names, e.g. "20240131_142501". */
        fun timestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    }
}
