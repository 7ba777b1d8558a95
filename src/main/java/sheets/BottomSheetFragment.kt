package sheets

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.geo.LocationProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.TrackingService
import geocoding.provider.MatchCriteria
import geocoding.provider.CoordinatePlugin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GeoPoint2

/**
 * Base of the sheets the map screen shows at the bottom (tag "bottom_sheet_frag"): the item shown,
 * the BottomSheetBehavior of the sheet (when its container is a CoordinatorLayout child), the peek
 * height, showing, collapsing and dismissing, and the map activity's tracking service for the
 * goto/route buttons.
 */
abstract class BottomSheetFragment<T> : Fragment() {

    /** The item the sheet shows, as handed over by setItem before the sheet is added. */
    @set:JvmName("assignItem")
    protected var item: T? = null

    /** Parent of the coordinate lookups, whose children end with the sheet's view. */
    private val coordJobs = SupervisorJob()

    fun setItem(item: T) {
        this.item = item
    }

    /** Peek height of the collapsed sheet. */
    open fun getPeekHeight(ctx: Context): Int = 0

    /** Whether the sheet collapses to its peek; otherwise it is shown expanded. */
    open fun isPeekEnabled(): Boolean = true

    fun getBottomSheetBehavior(): BottomSheetBehavior<View>? {
        val lp = view?.layoutParams as? CoordinatorLayout.LayoutParams ?: return null
        @Suppress("UNCHECKED_CAST")
        return lp.behavior as? BottomSheetBehavior<View> ?: BottomSheetBehavior<View>().also { behavior ->
            behavior.isHideable = true
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) onHidden()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
            lp.behavior = behavior
            // laid out again, now by the behaviour (at its peek)
            view?.requestLayout()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.post { if (isAdded) onViewReady() }
    }

    override fun onDestroyView() {
        coordJobs.cancelChildren()
        super.onDestroyView()
    }

    /** Runs once the sheet's view is laid out in its container. */
    open fun onViewReady() {
        showSheet()
    }

    override fun onResume() {
        super.onResume()
        getTrackingService()?.let { onTrackingServiceBound(it) }
    }

    /** The tracking service of the map activity, null while it is not bound. */
    fun getTrackingService(): TrackingService.TrackingBinder? = (activity as? BaseMapActivity)?.trackingService

    /** Called from onResume while the map activity holds the tracking service. */
    open fun onTrackingServiceBound(service: TrackingService.TrackingBinder) {}

    /** Shows the goto/route button state for the current tracking state. */
    open fun updateGotoButton() {}

    fun getLastLocation(): Location? = context?.let { LocationProvider.getLastLocation(it) }

    /** Applies the current peek height (or the expanded state when peeking is off). */
    fun updatePeek() {
        val ctx = context ?: return
        getBottomSheetBehavior()?.apply {
            if (isPeekEnabled()) {
                peekHeight = getPeekHeight(ctx)
            } else {
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    fun hidePeek() {
        getBottomSheetBehavior()?.apply { peekHeight = 0; state = BottomSheetBehavior.STATE_COLLAPSED }
    }

    fun showSheet() {
        updatePeek()
        getBottomSheetBehavior()?.state =
            if (isPeekEnabled()) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
    }

    fun collapseSheet() {
        getBottomSheetBehavior()?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /** Called when the user swiped the sheet away. */
    open fun onHidden() {
        dismissSheet()
    }

    /** Removes the sheet, detaching what it added to the map. */
    fun dismissSheet() {
        detachOverlay()
        resetMapView()
        if (isAdded && !parentFragmentManager.isStateSaved) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    /** Removes the sheet's own markers from the map. */
    open fun detachOverlay() {}

    /** Restores the map view state the sheet changed. */
    open fun resetMapView() {}

    /**
     * Shows the point in the coordinate plugin's format (e.g. a three-word address) in tv, or hides
     * tv when there is no plugin for the marker sheet or it needs a network that is not there.
     */
    fun updateCoordinates(ctx: Context, gp: GeoPoint2, tv: TextView, online: Boolean) {
        val query = MatchCriteria().setDisplayLocations(CoordinatePlugin.DisplayLocation.MarkerOverlay)
        val plugin = ServiceLocator.getInstance(ctx).getTileCache(ctx).findPlugin(query)
        if (plugin == null || (plugin.needsNetwork() && !online)) {
            tv.visibility = View.GONE
            return
        }
        CoroutineScope(Dispatchers.Main + coordJobs).launch {
            val text = try {
                withContext(Dispatchers.IO) { plugin.reverseGeocode(gp.latitude, gp.longitude) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (text.isNullOrBlank()) {
                tv.visibility = View.GONE
            } else {
                tv.text = plugin.getAddressPrefix(ctx) + text
                tv.visibility = View.VISIBLE
            }
        }
    }
}
