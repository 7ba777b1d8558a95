package modes

import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.BaseMapActivity
import layers.BboxOverlay
import model.BoundingBox

/**
 * The trim mode: a bounding box on the map (overlay 15) that the user drags by its corners. It
 * starts as [initialBbox] (left = west, top = north, right = east, bottom = south, as saved under
 * "trimBBoxState"), else as the middle half of the map shown. Ending the mode removes the box.
 */
class TrimActionModeCallback(private val activity: BaseMapActivity, private val initialBbox: RectF?) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val overlay = activity.getOverlayManager()?.getOrCreateOverlay(15) as? BboxOverlay ?: return false
        overlay.bbox = startBox(initialBbox, activity.mapView.getVisibleBoundingBox())
        activity.mapView.invalidate()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getOverlayManager()?.removeOverlay(15)
        activity.gestureHandler?.trimActionMode = null
        activity.mapView.invalidate()
    }

    /** The saved box if there is one, else the visible one shrunk by a quarter on each side. */
    private fun startBox(saved: RectF?, visible: BoundingBox): BoundingBox {
        if (saved != null) {
            return BoundingBox(saved.top.toDouble(), saved.right.toDouble(), saved.bottom.toDouble(), saved.left.toDouble())
        }
        val dLat = (visible.north - visible.south) / 4
        val dLon = (visible.east - visible.west) / 4
        return BoundingBox(visible.north - dLat, visible.east - dLon, visible.south + dLat, visible.west + dLon)
    }
}
