package modes

import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteEditOverlay
import model.GeoPoint
import model.Route
import model.RouteInfo
import model.Waypoint
import waypoints.RouteDatabase

/**
 * Creates a route on the map (routeId -1) or edits the stored route: a long press or a tap adds a
 * point, a tap on a point selects it and a drag moves it. The action mode deletes the selected point,
 * undoes and redoes edits and saves through the map screen's name dialog, which calls [finishEditing] once saved.
 */
class RouteController(private val activity: BaseMapActivity, val routeId: Long = -1L) : ActionMode.Callback {

    var isActive = false
        private set

    private var overlay: RouteEditOverlay? = null
    private var actionMode: ActionMode? = null
    private var pressTime = 0L

    fun start() {
        // Overlay 9 is the edit overlay of the overlay manager.
        val o = LayerToggleHost.getOverlayManager(activity)?.getOverlay(9) as RouteEditOverlay? ?: return
        val points = if (routeId != -1L) RouteDatabase.getInstance(activity).getRoutePoints(routeId) else null
        o.setRoute(points ?: ArrayList(), routeId)
        overlay = o
        isActive = true
        actionMode = activity.startSupportActionMode(this)
        activity.mapView.redraw()
    }

    fun onTap(x: Float, y: Float): Boolean {
        val o = overlay ?: return false
        val gp = activity.mapView.screenToWorld(x, y, GeoPoint()) ?: return false
        o.addPoint(activity.mapView, gp)
        pressTime = SystemClock.uptimeMillis()
        actionMode?.invalidate()
        return true
    }

    fun onLongPress(event: MotionEvent): Boolean {
        // The lift of a long press whose point onTap added is no tap of its own.
        if (event.downTime <= pressTime) return true
        val o = overlay ?: return false
        val handled = o.selectPointAt(event.x, event.y, activity.mapView) || o.onTap(event, activity.mapView)
        if (handled) actionMode?.invalidate()
        return handled
    }

    fun onTouch(event: MotionEvent): Boolean = overlay?.onDragTouch(event, activity.mapView) == true

    /** Appends the waypoint's position as the route's next point. */
    fun addWaypoint(wp: Waypoint) {
        val o = overlay ?: return
        o.addPoint(activity.mapView, GeoPoint(wp.latitude, wp.longitude))
        actionMode?.invalidate()
    }

    /** The route was saved: editing ends. */
    fun finishEditing() {
        close()
    }

    fun close() {
        if (!isActive) return
        isActive = false
        actionMode?.finish()
        actionMode = null
        LayerToggleHost.getOverlayManager(activity)?.removeOverlay(9)
        overlay = null
        activity.mapView.redraw()
    }

    private fun save() {
        val o = overlay ?: return
        val info = (if (routeId != -1L) RouteDatabase.getInstance(activity).getRouteInfo(routeId) else null)
            ?: RouteInfo(-1L, "")
        activity.gestureHandler?.showRouteSaveDialog(routeId != -1L, Route(info, ArrayList(o.points)))
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(0, MENU_DELETE, 0, R.string.delete)
        menu.add(0, MENU_SAVE, 1, R.string.save)
        menu.add(0, MENU_UNDO, 2, R.string.undo)
        menu.add(0, MENU_REDO, 3, R.string.redo)
        mode.setTitle(if (routeId == -1L) R.string.newRouteTitle else R.string.existingRouteTitle)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(MENU_DELETE)?.isEnabled = overlay?.hasSelection == true
        // A route needs two points to be saved.
        menu.findItem(MENU_SAVE)?.isEnabled = (overlay?.pointCount ?: 0) > 1
        menu.findItem(MENU_UNDO)?.isEnabled = overlay?.canUndo == true
        menu.findItem(MENU_REDO)?.isEnabled = overlay?.canRedo == true
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_DELETE -> overlay?.deleteSelected(activity.mapView)
            MENU_SAVE -> save()
            // isRecording undoes the last edit, isLocked redoes it
            MENU_UNDO -> overlay?.isRecording
            MENU_REDO -> overlay?.isLocked
            else -> return false
        }
        mode.invalidate()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        // Closing the mode from its own UI ends editing as well.
        close()
    }

    companion object {
        private const val MENU_DELETE = 1
        private const val MENU_SAVE = 2
        private const val MENU_UNDO = 3
        private const val MENU_REDO = 4
    }
}
