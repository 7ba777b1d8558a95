package modes

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.R

/**
 * The add-waypoint mode: the title shows the map centre in the chosen coordinate format and
 * "Add" saves a waypoint there.
 */
class RouteActionCallback(private val activity: BaseMapActivity) : ActionMode.Callback {

    private var mode: ActionMode? = null

    /** Shows the map centre again, e.g. after the coordinate format changed. */
    fun refresh() {
        // Latitude in the title and longitude in the subtitle, so both show whole beside "Add".
        val lines = CoordFormatProvider.createFromDefaultPrefs(activity)
            .formatCoordinate(activity.mapView.getMapCenter(), "\n").lines()
        mode?.title = lines[0]
        mode?.subtitle = lines.getOrNull(1)
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        this.mode = mode
        menu.add(0, MENU_ADD, 0, R.string.add)
        refresh()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != MENU_ADD) return false
        activity.addWaypointAtMapCenter()
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        this.mode = null
        activity.gestureHandler?.selectionActionMode = null
    }

    companion object {
        private const val MENU_ADD = 1
    }
}
