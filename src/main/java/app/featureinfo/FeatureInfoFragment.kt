/*
 * A bottom sheet that shows details of a selected location, fed by an activity-scoped view model
 * whose LiveData values are bound to views in onCreateView. Live position updates come in through
 * a tracking-service callback that is registered when the service binds and removed in onPause,
 * and each update is posted to the UI thread before it reaches the view model. The buttons save
 * the point as a waypoint (first naming it by reverse geocoding when online), open an export
 * dialog, launch an activity named in resources, or dismiss the sheet. Each resume tries to redraw
 * the icon from the map's location overlay.
 */
package app.featureinfo

import sheets.BottomSheetFragment
import model.GeoPoint
import model.LocationUpdate
import model.Waypoint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceCallback
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkUtils
import app.dialogs.CoordinateFormatsDialogFragment
import app.dialogs.ExportFormatDialog
import app.geocode.PhotonReverseGeocoder
import app.geocode.formatLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.NavState
import com.miberen.mapapp.R.string as StringRes

/**
 * Shows feature information.
 */
class FeatureInfoFragment : BottomSheetFragment<Location>() {

    /**
     * Scoped to the host activity, so this fragment shares the instance with the activity and its
     * other fragments, and the data outlives a re-created view.
     */
    private val viewModel: FeatureInfoViewModel by activityViewModels()

    /**
     * containerPeek.post queues the view model update on the UI thread. containerPeek is lateinit,
     * so it must be set by onCreateView before the first update arrives.
     */
    private val trackingListener = object : TrackingServiceCallback.Stub() {
        override fun onLocationUpdate(location: Location, update: LocationUpdate) {
            containerPeek.post {
                viewModel.updateLocation(location, update)
            }
        }

        // Only location updates matter to this sheet, so the other callbacks do nothing.
        override fun onStateChanged(state: GeoPoint) {}

        override fun onProgress(current: Int, total: Int) {}

        override fun onTrackPoint(location: Location, u: LocationUpdate, newTrack: Boolean) {}

        override fun onTrackInfo(navState: NavState) {}
    }

    /**
     * Edge length in pixels of the square icon bitmap, read from a dimension resource in
     * onCreateView.
     */
    private var iconSize: Int = 0

    private lateinit var ivIcon: ImageViewWRecycle

    /**
     * The outer, peeking container is clickable.
     */
    private lateinit var containerPeek: View

    private val peekEnabled: Boolean
        get() = true


    private fun makeVisible(v: View) {
        if (v.visibility != View.VISIBLE) {
            v.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the coordinate formats dialog with the current waypoint's geo point under "gpoint". It
     * does nothing when the view model has no waypoint.
     */
    private fun onContainerClick(v: View) {
        viewModel.getWaypoint()?.run {
            with(CoordinateFormatsDialogFragment()) {
                arguments = Bundle().apply {
                    putParcelable("gpoint", this@run.geoPoint)
                }
                DialogHelper.showDialog(this@FeatureInfoFragment.activity, this)
            }
        }
    }

    private fun onAddClick(v: View) {
        saveWaypoint()
    }

    private fun onEditClick(v: View) {
        openWaypointEditor()
    }

    private fun onShowOnMapClick(v: View) {
        launchConfiguredActivity()
    }

    private fun onCloseClick(v: View?) {
        dismissSheet()
    }

    /**
     * Reads an activity class name from the resources and launches that activity.
     */
    private fun launchConfiguredActivity() {
        try {
            with(requireContext()) {
                // The class name comes from a string resource. If no such class exists, the
                // exception is logged and the tap has no effect.
                val cls = Class.forName(getString(R.string.activityClassName))
                val i = Intent(this, cls)
                startActivity(i)
            }
        } catch (e: ClassNotFoundException) {
            Logger.logError(e)
        }
    }

    private fun loadIconBitmap() {
        // Casts the host to TileMapActivity. Returns early, keeping the previous image, when there
        // is no overlay manager or no location overlay.
        val locationOverlay =
            (activity as TileMapActivity).getOverlayManager()?.getLocationOverlayOrNull() ?: return


        // The icon is drawn into an off-screen ARGB_8888 bitmap of iconSize by iconSize on the
        // Default dispatcher, and only the final setImageBitmap runs on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val b = withContext(Dispatchers.Default) {
                val b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                locationOverlay.drawIcon(c, 0.79f)
                b
            }
            ivIcon.setImageBitmap(b)
        }
    }

    /**
     * @return False if there is no waypoint, true otherwise.
     */
    private fun saveWaypoint(): Boolean {
        // Returns false only when there is no waypoint. If a rating prompt is shown, it takes over
        // this tap and nothing is saved, yet true is returned.
        val waypoint = viewModel.getWaypoint() ?: return false
        val act = requireActivity()
        if (AppHelper.promptRatingIfNeeded(act)) {
            return true
        }

        if (NetworkUtils.isNetworkAvailable(act.applicationContext)) {
            // Runs in the view lifecycle scope, so destroying the view cancels the work. The
            // try/finally removes the progress message whether geocoding succeeds or throws.
            viewLifecycleOwner.lifecycleScope.launch {
                (act as TileMapActivity).showProgressMessage(getString(StringRes.progressMessage))
                try {
                    withContext(Dispatchers.IO) {
                        // A null result leaves the waypoint's existing name unchanged.
                        PhotonReverseGeocoder().formatLocation(waypoint)
                    }?.apply {
                        waypoint.name = this
                    }
                } finally {
                    (act as TileMapActivity).removeProgressFragment()
                }
                startAddWaypointActivity(act, waypoint)
            }
        } else {
            // Offline, the add screen opens at once with the waypoint's current name.
            startAddWaypointActivity(act, waypoint)
        }

        return true
    }

    private fun openWaypointEditor(){
        val wp = viewModel.getWaypoint() ?: return
        val act = requireActivity()
        // The dialog gets a one-element list holding the current waypoint under "tmpWPs". It does
        // nothing when there is no waypoint.
        DialogHelper.showDialog(act, ExportFormatDialog().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }
        })
    }

    /**
     * Hands the waypoint to the add screen as the "wp" extra, then dismisses this sheet so it does
     * not stay open over the map.
     */
    private fun startAddWaypointActivity(act: Activity, waypoint: Waypoint) {
        val i = Intent(act, AddWaypointFromMapActivity::class.java).apply {
            putExtra("wp", waypoint)
        }
        act.startActivity(i)
        dismissSheet()
    }

    override fun onTrackingServiceBound(service: TrackingService.TrackingBinder) {
        super.onTrackingServiceBound(service)
        // Registration happens on bind. onPause removes the same listener instance.
        service.registerCallback(trackingListener)
    }

    /**
     * Pushes an externally chosen location into the view model, and the observers bound in
     * onCreateView refresh the views.
     */
    fun updateFeatureInfo(ctx: Context, featureInfo: Location) {
        viewModel.updateFromLocation(featureInfo)
    }

    override fun isPeekEnabled(): Boolean {
        return peekEnabled
    }

    /**
     * Returns the height to peek.
     *
     * @param ctx The context.
     * @return The height of the peek container in pixel, or the default peek height if it is not laid out yet.
     */
    override fun getPeekHeight(ctx: Context): Int {
        // Before the first layout pass the container has no real height, so the dimension resource
        // serves as the fallback.
        return if (containerPeek.isLaidOut) containerPeek.height else {
            resources.getDimensionPixelSize(DimenRes.peekHeight)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.featureInfoFragment, container, false)

        containerPeek = v.findViewById<View>(R.id.containerPeek).apply {
            setOnClickListener { onContainerClick(it) }
        }
        ivIcon = v.findViewById(R.id.ivIcon)
        iconSize = resources.getDimensionPixelSize(DimenRes.iconSize)

        val labelAndValueLatLng = v.findViewById<InlineLabelAndValueView>(R.id.labelAndValueLatLng)
        viewModel.getLabelValue().observe(viewLifecycleOwner) { value ->
            labelAndValueLatLng.valueText = value
        }

        val lavValue = v.findViewById<InlineLabelAndValueView>(R.id.lavValue)
        viewModel.getSecondaryValue().observe(viewLifecycleOwner) { value ->
            lavValue.valueText = value
        }

        // Starts with the placeholder, and later null values from the view model also fall back to
        // it.
        val lavFallbackValue = v.findViewById<InlineLabelAndValueView>(R.id.lavFallbackValue)
        lavFallbackValue.valueText = getString(StringRes.placeholderValue)
        viewModel.getFallbackValue().observe(viewLifecycleOwner) { value ->
            lavFallbackValue.valueText = value ?: getString(StringRes.placeholderValue)
        }

        val tvOrientationAdd = v.findViewById<TextView>(R.id.tvOrientationAdd)
        // A null text sets GONE rather than INVISIBLE, so the line takes no space and the peek
        // area shrinks.
        viewModel.getOrientationText().observe(viewLifecycleOwner) { orientationText ->
            if (orientationText != null) {
                tvOrientationAdd.text = orientationText
                makeVisible(tvOrientationAdd)
            } else {
                tvOrientationAdd.visibility = View.GONE
            }
        }

        val tvAddress = v.findViewById<TextView>(R.id.tvAddress)
        viewModel.getPrimaryText().observe(viewLifecycleOwner) { primaryText ->
            tvAddress.text = primaryText
        }

        val tvHint = v.findViewById<TextView>(R.id.tvHint)
        // The hint text can change the container's height, so updatePeek refreshes the sheet's
        // peek after each change.
        viewModel.getActionText().observe(viewLifecycleOwner) { actionText ->
            tvHint.text = actionText
            updatePeek()
        }

        val tvCoords = v.findViewById<TextView>(R.id.tvCoords)
        viewModel.getSecondaryText().observe(viewLifecycleOwner) { secondaryText ->
            tvCoords.text = secondaryText
        }

        // Each button delegates to a private handler. Handlers that need a waypoint check the view
        // model first.
        v.findViewById<Button>(R.id.btnAdd).setOnClickListener { onAddClick(it) }
        v.findViewById<Button>(R.id.btnEdit).setOnClickListener { onEditClick(it) }
        v.findViewById<Button>(R.id.btnShowOnMap).setOnClickListener { onShowOnMapClick(it) }
        v.findViewById<Button>(R.id.btnClose).setOnClickListener { onCloseClick(it) }

        // update the info on create
        getLastLocation()?.let { lastLocation ->
            viewModel.updateFromLocation(lastLocation)
        }

        return v
    }

    override fun onPause() {
        // getTrackingService may return null when no service is bound, and then nothing is
        // unregistered.
        getTrackingService()?.unregisterCallback(trackingListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the icon follows the overlay's current drawing.
        loadIconBitmap()
    }
}
