/*
 * Runs the on-map navigation controls. onCreateView shows a waiting-for-fix page with an
 * indeterminate progress bar, hides the activity toolbar and switches off overlay 11 if the host
 * has it. onDestroyView undoes both. updateNavInfo must be called only after onCreateView, because
 * it touches lateinit views. It posts applyNavInfo to the root view, which fills in distances, the
 * turn sign, street names and status. enableNavController and disableNavController switch the undo
 * hint and the toolbar, and a flag stops the same state from being entered twice.
 */
package app.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.setDisplayedChildIfChanged
import com.miberen.mapapp.ui.setVisibilityIfChanged
import com.miberen.views.RouteSignView
import navigation.NavState
import navigation.NavStatus
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.UndoHintHelper
import app.geo.setStringOrHide

/**
 * This fragment is responsible for the gui to 'control' the current navigation.
 */
class NavigationFragment : Fragment() {

    private lateinit var viewFlipperTop: ViewFlipper
    private lateinit var topContainer: View
    private lateinit var routeSignView: RouteSignView
    private lateinit var tvNextDistance: TextView
    private lateinit var tvNextName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btFinish: ImageButton
    private lateinit var viewFlipperBottom: ViewFlipper
    private lateinit var tvCurrent: TextView
    private lateinit var tripTotalView: TextView
    private lateinit var tvDistRemain: TextView
    private lateinit var etaView: TextView
    private lateinit var tvDistRemainSmall: TextView
    private lateinit var navControllerRootView: View

    /**
     * Set only when this fragment disabled overlay 11, so onDestroyView re-enables only an overlay
     * it switched off itself.
     */
    private var keepScreenOn = false

    private val distanceFormatter = DistanceFormatter()
    private var navControllerActive = false

    /**
     * The casts to TileMapActivity throw if the fragment is hosted by any other activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.nav_controller, container, false)
        navControllerRootView = root
        viewFlipperTop = root.findViewById(R.id.flipper_top)

        var tv = root.findViewById<TextView>(R.id.text_view_msg)
        tv.setText(R.string.msg_waiting_for_fix)
        tv.visibility = View.VISIBLE

        var canvas = root.findViewById<AProgressbar>(R.id.progress_bar)
        canvas.visibility = View.VISIBLE
        canvas.isIndeterminate = true

        // Child 1 holds the waiting message; applyNavInfo switches to child 0 once data arrives.
        viewFlipperTop.displayedChild = 1

        topContainer = root.findViewById(R.id.top_container)
        // Stays hidden until a turn instruction is present.
        topContainer.visibility = View.GONE

        routeSignView = root.findViewById(R.id.route_sign)
        tvNextDistance = root.findViewById(R.id.text_view_next_distance)
        tvStatus = root.findViewById(R.id.text_view_status)
        tvNextName = root.findViewById(R.id.text_view_next_name)
        btFinish = root.findViewById(R.id.btn_close)
        btFinish.setOnClickListener(this::onFinishClicked)

        viewFlipperBottom = root.findViewById(R.id.flipper_bottom)

        tvCurrent = root.findViewById(R.id.text_view_current)
        tripTotalView = root.findViewById(R.id.text_view_trip_total)
        tvDistRemain = root.findViewById(R.id.text_view_dist_remain)
        etaView = root.findViewById(R.id.text_view_est_time)

        tvDistRemainSmall = root.findViewById(R.id.text_view_dist_remain_small)

        (activity as TileMapActivity).also {
            it.hideToolbar()
            // overlay 11 is switched off while this fragment is shown
            LayerToggleHost.getOverlayManager(it)?.let { mgr ->
                if (mgr.hasOverlay(11)) {
                    mgr.getOverlay(11)?.isEnabled = false
                    keepScreenOn = true
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        (activity as TileMapActivity).also {
            it.setupToolbar()
            if (keepScreenOn) {
                // The map is redrawn so the re-enabled overlay shows at once, and the flag is
                // cleared so a later destroy does not repeat this.
                LayerToggleHost.getOverlayManager(it)?.getOverlay(11)?.isEnabled = true
                it.mapView.redraw()
                keepScreenOn = false
            }
        }
        super.onDestroyView()
    }

    private fun onFinishClicked(view: View) {
        (activity as TileMapActivity?)?.trackingService?.stopNavRoute()
    }

    private fun applyNavInfo(updateInfo: NavState, ctx: Context) {
        // tvNextDistance shows distanceNext. Both remaining views get distanceLeft.
        tvNextDistance.text = DistanceUnits.convert(updateInfo.distanceNext, true, distanceFormatter).format(ctx)

        // distanceLeft is formatted once and shared by the large and small remaining-distance
        // views.
        val next = DistanceUnits.convert(updateInfo.distanceLeft, true, distanceFormatter).format(ctx)
        tvDistRemain.text = next
        tvDistRemainSmall.text = next

        viewFlipperTop.setDisplayedChildIfChanged(0)

        // When this is null, the top container is hidden and the bottom flipper falls back to
        // child 1.
        val ti = updateInfo.consumeInstruction()
        if (ti != null) {
            routeSignView.setTurnInstruction(ti)
            tvNextName.setStringOrHide(ti.text)
            topContainer.visibility = View.VISIBLE

            val currentStreetName = updateInfo.title
            tvCurrent.text = currentStreetName ?: ""
            // With a title, child 2 shows the street in tvCurrent; with a null title, tvCurrent is
            // cleared and child 1 is shown.
            viewFlipperBottom.setDisplayedChildIfChanged(if (currentStreetName != null) 2 else 1)

            // The status line appears only when the state is something other than OnRoute, and its
            // text comes from the state's describe.
            if (updateInfo.state == NavStatus.OnRoute) {
                tvStatus.setVisibilityIfChanged(View.GONE)
            } else {
                tvStatus.text = updateInfo.state.describe(ctx)
                tvStatus.setVisibilityIfChanged(View.VISIBLE)
            }
        } else {
            topContainer.visibility = View.GONE
            viewFlipperBottom.setDisplayedChildIfChanged(1)
        }
    }

    fun enableNavController() {
        // If the context is null, the flag stays false, so a later call can still try again.
        if (navControllerActive) return
        context?.also { ctx ->
            UndoHintHelper.showUndoHint(ctx, navControllerRootView)
            this.navControllerActive = true

            (activity as TileMapActivity?)?.setupToolbar()
        }
    }

    fun disableNavController() {
        // Mirrors enableNavController: hides the hint, clears the flag and hides the toolbar
        // again.
        if (!navControllerActive) return
        context?.also { ctx ->
            UndoHintHelper.hideUndoHint(ctx, navControllerRootView)
            this.navControllerActive = false

            (activity as TileMapActivity?)?.hideToolbar()
        }
    }

    fun updateNavInfo(ctx: Context, updateInfo: NavState) {
        // post queues the update on the view's UI thread, so callers may come from other threads;
        // ctx and updateInfo are captured as they are at call time.
        this.navControllerRootView.post {
            applyNavInfo(updateInfo, ctx)
        }
    }

}
