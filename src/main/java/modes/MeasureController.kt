package modes

import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.geo.DistanceUnits
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.PathAreaEditOverlay
import com.miberen.mapapp.R
import model.GeoPoint
import model.Shape
import waypoints.MeasureManager
import java.util.Locale

/**
 * Measures on the map with the measuring overlay (26): a long press adds a point, the title shows
 * path or area and its subtitle the path's length or the area. The action mode switches path and area, undoes and redoes and stores the
 * measurement (named by its value).
 */
class MeasureController(private val activity: BaseMapActivity) : ActionMode.Callback {

    var overlay: PathAreaEditOverlay? = null
        private set
    private var actionMode: ActionMode? = null

    val isActive get() = overlay != null

    fun start() {
        overlay = LayerToggleHost.getOverlayManager(activity)?.getOverlay(26) as PathAreaEditOverlay? ?: return
        actionMode = activity.startSupportActionMode(this)
        refresh()
    }

    fun onTap(x: Float, y: Float): Boolean {
        val o = overlay ?: return false
        val gp = activity.mapView.screenToWorld(x, y, GeoPoint()) ?: return false
        o.setPoints(activity.mapView, gp)
        refresh()
        return true
    }

    /** The value measured now: a path's length, an area's area. */
    private fun valueText(): String {
        val m = overlay!!.measure(PathAreaEditOverlay.Measurement())
        return if (m.type == Shape.DownloadListener.PATH) DistanceUnits.formatDistance(m.length).format(activity)
        else String.format(Locale.ROOT, "%.0f m²", m.area)
    }

    fun refresh() {
        val o = overlay ?: return
        // The type in the title and the value with its unit in the subtitle, so both show whole.
        actionMode?.title = o.getTypeName(activity)
        actionMode?.subtitle = valueText()
        actionMode?.invalidate()
        activity.mapView.redraw()
    }

    private fun save() {
        val o = overlay ?: return
        val shape = Shape(name = "${o.getTypeName(activity)} ${valueText()}").apply {
            type = o.type
            date = System.currentTimeMillis()
            points = ArrayList(o.points)
        }
        MeasureManager.getInstance(activity).save(shape)
        Toast.makeText(activity, shape.name, Toast.LENGTH_SHORT).show()
    }

    fun close() {
        actionMode?.finish()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(0, MENU_TYPE, 0, R.string.area)
        menu.add(0, MENU_UNDO, 1, R.string.undo)
        menu.add(0, MENU_REDO, 2, R.string.redo)
        menu.add(0, MENU_SAVE, 3, R.string.save)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val o = overlay ?: return false
        val path = o.type == Shape.DownloadListener.PATH
        menu.findItem(MENU_TYPE)?.setTitle(if (path) R.string.area else R.string.path)
        menu.findItem(MENU_UNDO)?.isEnabled = o.canUndo
        menu.findItem(MENU_REDO)?.isEnabled = o.canRedo
        // a length needs two points, an area three
        menu.findItem(MENU_SAVE)?.isEnabled = o.points.size >= (if (path) 2 else 3)
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val o = overlay ?: return false
        when (item.itemId) {
            MENU_TYPE -> o.changeType(activity.mapView,
                if (o.type == Shape.DownloadListener.PATH) Shape.DownloadListener.AREA else Shape.DownloadListener.PATH)
            // isEditing undoes the last edit, redoAvailable redoes it
            MENU_UNDO -> o.isEditing
            MENU_REDO -> o.redoAvailable()
            MENU_SAVE -> save()
            else -> return false
        }
        refresh()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        overlay = null
        LayerToggleHost.getOverlayManager(activity)?.removeOverlay(26)
        activity.mapView.redraw()
        activity.gestureHandler?.measureController = null
    }

    companion object {
        private const val MENU_TYPE = 1
        private const val MENU_UNDO = 2
        private const val MENU_REDO = 3
        private const val MENU_SAVE = 4
    }
}
