package app.io

import android.content.Context

/** The columns of the CSV point export, in file order. */
object ExportColumns {

    /** One column of the CSV export (the enum keeps the name its callers use). */
    enum class ActivityRequestListener { Latitude, Longitude, Altitude, Time }

    @JvmStatic
    fun columns(): Array<ActivityRequestListener> = ActivityRequestListener.values()

    /** The header cell of a column: its name, so the file reads the same in every locale. */
    @JvmStatic
    fun header(ctx: Context, column: ActivityRequestListener): CharSequence = column.name
}
