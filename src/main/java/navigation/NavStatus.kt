package navigation

import android.content.Context
import com.miberen.mapapp.R

/** Where a navigation stands; travels in a [NavState] by its ordinal. */
enum class NavStatus(private val textRes: Int) {
    NotStarted(R.string.nav_status_not_started),
    OnRoute(R.string.nav_status_on_route),
    OffRoute(R.string.nav_status_off_route);

    fun describe(ctx: Context): String = ctx.getString(textRes)
}
