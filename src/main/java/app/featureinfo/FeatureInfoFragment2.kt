/*
 * Shows a bottom sheet for a picked map point. It lists the distance and bearing from the last
 * known location and the formatted coordinates, and can also show a reverse-geocoded name and a
 * fetched height. Its buttons save, share, navigate to, or search near the point. onCreateView
 * binds the views and passes the point from the arguments to showFeatureInfo. showFeatureInfo
 * fills the views, builds a fresh Waypoint and then runs applyPreferences, whose network results
 * write back into that waypoint and the views. Changes to the watched preferences only set
 * pendingRefresh, and onResume then redraws the sheet.
 */
package app.featureinfo

import sheets.BottomSheetFragment
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialogs.CoordinateFormatsDialogFragment
import app.dialogs.ExportFormatDialog
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.NetworkUtils
import app.geocode.PhotonReverseGeocoder
import app.geocode.SearchResultsLauncher
import app.geocode.formatLocation
import model.GeoPoint
import model.GeoPoint2
import model.Waypoint
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AuthCallback
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.GeoServiceClient
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.CoordFormat
import com.miberen.mapapp.R
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.TrackingHelper
import com.miberen.mapapp.UnitConverter
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import waypoints.NearbySearchSupport
import waypoints.WaypointRepository

/**
 * Bottom sheet for a GeoPoint2 that also listens to the default shared preferences, from onCreate
 * until onDestroy.
 */
class FeatureInfoFragment2 : BottomSheetFragment<GeoPoint2>(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var containerPeek: View
    private lateinit var icon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvAlt: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsGroup: TitledGroupView
    private lateinit var tvExtra: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button

    private lateinit var btGoto: Button

    private lateinit var btShare: Button
    private lateinit var btAction: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btMore: Button
    private lateinit var btWeather: Button

    /**
     * Point currently shown, or null when the arguments held none; onResume and the coordinates
     * dialog do nothing while it is null.
     */
    private var featureInfo: GeoPoint2? = null
    /**
     * Waypoint built anew by each showFeatureInfo with an empty name; the geocode and height
     * results fill it in, and save, share and go-to all act on it.
     */
    private var waypoint: Waypoint? = null

    private lateinit var coordProvider: CoordFormat
    /**
     * Set by onSharedPreferenceChanged and cleared by onResume, so several preference changes
     * cause only one redraw.
     */
    private var pendingRefresh = false

    private val peekEnabled = true
    private val distanceCalc = GeoDistance()

    /**
     * Main-dispatcher scope for the geocode lookup; onDestroy cancels it so no result lands after
     * the fragment is gone.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Must stay paired with the unregister call in onDestroy, or the fragment stays referenced
        // by the preferences after it is destroyed.
        prefs.registerOnSharedPreferenceChangeListener(this)

        // Built once per fragment; a later change of coordinate format preferences does not
        // rebuild it.
        coordProvider = CoordFormatProvider.createFromDefaultPrefs(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.feature_info_fragment2, container, false)


        containerPeek = rootView.findViewById(R.id.container_peek)
        icon = rootView.findViewById(R.id.icon)
        tvName = rootView.findViewById(R.id.tv_name)
        tvAlt = rootView.findViewById(R.id.tv_alt)
        tvBearing = rootView.findViewById(R.id.tv_bearing)
        tvDistance = rootView.findViewById(R.id.tv_distance)

        coordsGroup = rootView.findViewById(R.id.coords_group)

        tvExtra = rootView.findViewById(R.id.tv_extra)

        coordsContainer = rootView.findViewById(R.id.coords_container)
        tvCoords = rootView.findViewById(R.id.tv_coords)
        tvCoords.setOnClickListener(this::onCoordsClicked)
        tvCoordsPlugin = rootView.findViewById(R.id.tv_coords_plugin)

        btSave = rootView.findViewById(R.id.bt_save)
        btSave.setOnClickListener(this::onSaveClicked)
        btGoto = rootView.findViewById(R.id.bt_goto)
        btShare = rootView.findViewById(R.id.bt_share)
        btShare.setOnClickListener(this::onShareClicked)
        btWeather = rootView.findViewById(R.id.bt_weather)
        btAction = rootView.findViewById(R.id.bt_action)
        btSearchNearby = rootView.findViewById(R.id.bt_search)
        btMore = rootView.findViewById(R.id.bt_more)

        rootView.findViewById<Button>(R.id.bt_marker_grp).setOnClickListener(this::onMarkerPrefsClicked)

        ServiceLocator.getInstance(context).initialize()

        // With no point in the arguments nothing is drawn, and the views keep their layout
        // defaults.
        arguments?.let { args ->
            val gp = args.getParcelable<GeoPoint>(KEY_GP)
            context?.let { ctx ->
                if (gp != null) showFeatureInfo(ctx, gp)
            }
            // Set even when there is no context to draw with, so onResume can still redraw this
            // point later.
            featureInfo = gp
        }

        return rootView
    }

    override fun onDestroy() {
        // requireContext throws if the fragment is no longer attached at this point.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        if (pendingRefresh) {
            // Redraws only when a point was shown; the flag is cleared whether or not a redraw
            // ran.
            featureInfo?.let { gp -> context?.let { showFeatureInfo(it, gp) } }
            pendingRefresh = false
        }
    }

    /**
     * Null arguments and any key other than the five listed are ignored; the redraw is deferred to
     * onResume instead of run here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return

        when (key) {
            PREF_FETCH_LOCATION,
            PREF_W3W,
            PREF_FETCH_HEIGHT,
            PREF_BEARING,
            PREF_DISTANCE -> pendingRefresh = true
        }
    }

    /**
     * Hiding the sheet closes it for good instead of leaving it hidden.
     */
    override fun onHidden() {
        dismissSheet()
    }

    /**
     * Does nothing unless the host is a BaseMapActivity; the numbers are passed through as they
     * stand.
     */
    override fun resetMapView() {
        val act = activity
        if (act is BaseMapActivity) {
            (act as LayerToggleHost).getFeatureSet(0)?.removeOverlay(25)
        }
    }

    override fun isPeekEnabled(): Boolean {
        return peekEnabled
    }

    /**
     * Once laid out, the peek height is the measured height of the peek row plus padding, for
     * example 120 px + 16 px = 136 px; before layout it falls back to a fixed default dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.measuredHeight + resources.getDimensionPixelSize(R.dimen.peek_padding)
        } else {
            resources.getDimensionPixelSize(R.dimen.default_peek_height)
        }
    }

    /**
     * Starts the optional network lookups; when offline all are skipped and tvAlt is left as it
     * was, but the coordinates are still updated, with the network state passed in.
     */
    private fun applyPreferences(ctx: Context, gp: GeoPoint2) {
        val netOn = NetworkUtils.isNetworkAvailable(ctx)

        if (netOn) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val fetchLoc = prefs.getBoolean(PREF_FETCH_LOCATION, false)
            if (fetchLoc) {
                // Reverse geocoding runs on the IO dispatcher, and the result is applied back on
                // the main thread.
                coroutineScope.launch {
                    val loc = withContext(Dispatchers.IO) {
                        val searcher = PhotonReverseGeocoder()
                        searcher.formatLocation(gp)
                    }

                    // A null result or a fragment that is no longer added leaves the name as the
                    // coordinate string.
                    if (loc != null && isAdded) {
                        waypoint?.name = loc
                        tvName.text = loc

                        // update sheet peek height after the text has been updated
                        containerPeek.postDelayed({
                            context?.let { ctx ->
                                getBottomSheetBehavior()?.peekHeight = getPeekHeight(ctx)
                            }
                        }, 100)

                        updatePeek()
                    }
                }
            }

            val fetchHeight = prefs.getBoolean(PREF_FETCH_HEIGHT, false)
            if (fetchHeight) {
                // A successful response goes to onHeightFetched; the auth callback only logs its
                // data and does not change the views.
                GeoServiceClient.requestAtPoint(ctx, gp, { onHeightFetched(ctx, it) }, object : AuthCallback {
                    override fun onSignInResult(errorCode: AuthCallback.AuthStatus, data: String?) {
                        Logger.debug(data)
                    }
                })
            } else {
                // With height fetching off, the altitude row is hidden.
                tvAlt.visibility = View.GONE
            }
        }

        updateCoordinates(ctx, gp, tvCoordsPlugin, netOn)
    }

    /**
     * Expects a result array whose first object may carry "height". A missing array, an empty
     * array or a non-numeric height throws JSONException, which is logged and leaves the altitude
     * row unchanged. Nothing happens if the fragment is no longer added.
     */
    private fun onHeightFetched(ctx: Context, json: JSONObject) {
        if (!isAdded) return

        try {
            val jresponse = json.getJSONArray("result").getJSONObject(0)
            if (jresponse != null && jresponse.has("height")) {
                val height = jresponse.getDouble("height")
                waypoint?.altitude = height.toFloat()
                tvAlt.text = "${getString(R.string.altitude)}: ${DistanceUnits.toDistance(height, null).format(ctx)}"
                tvAlt.visibility = View.VISIBLE
            }
        } catch (je: JSONException) {
            Logger.logException(je)
        }
    }

    private fun onCoordsClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        featureInfo?.let { gp ->
            CoordinateFormatsDialogFragment().apply {
                arguments = Bundle().apply {
                    // The dialog receives a new GeoPoint built from the shown point, under the key
                    // "gpoint".
                    putParcelable("gpoint", GeoPoint(gp))
                }

            }.also {
                DialogHelper.showDialog(activity, it)
            }
        }
    }

    private fun onSaveClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        startAddWaypoint()
        // The sheet is dismissed even when startAddWaypoint returns false because there is no
        // waypoint.
        dismissSheet()
    }

    private fun onShareClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        showShareDialog()
    }

    private fun onMarkerPrefsClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        startActivity(Intent(activity, V11MapMarkerPreferenceActivity::class.java))
    }

    /**
     * Returns false only when there is no waypoint. If a rating prompt is shown, it returns true
     * without opening the editor. A blank name is replaced by a fallback name from the repository,
     * built from the default waypoint name string.
     */
    private fun startAddWaypoint(): Boolean {
        val wp = waypoint ?: return false

        val act = requireActivity()
        if (UnitConverter.promptRatingIfNeeded(act)) {
            return true
        }

        if (wp.name.isBlank()) {
            context?.let { ctx ->
                val wpRepository = WaypointRepository.getInstance(ctx)
                wp.name = wpRepository.createFallbackName(getString(R.string.default_waypoint_name))
            }
        }

        val i = Intent(activity, AddWaypointFromMapActivity::class.java).apply {
            putExtra("wp", wp)
        }
        startActivity(i)


        return true
    }

    /**
     * Exports the current waypoint as a one-element list under "tmpWPs"; nothing happens without a
     * waypoint.
     */
    private fun showShareDialog() {
        waypoint?.let { wp ->
            val act = requireActivity()
            ExportFormatDialog().apply {
                arguments = Bundle().apply {
                    putInt("dbItemType", 0)
                    putParcelableArrayList("tmpWPs", arrayListOf(wp))
                }
            }.also {
                DialogHelper.showDialog(act, it)
            }
        }
    }

    /**
     * Works only in a BaseMapActivity. A waypoint whose id is not -1 is tracked directly when the
     * tracking service exists. Otherwise the waypoint gets the current map zoom, is inserted to
     * obtain an id and is set as the go-to target; with no service it is inserted but no
     * navigation starts.
     */
    private fun gotoWaypoint() {
        val wp = waypoint ?: return
        val activity = activity ?: return

        if (activity is BaseMapActivity) {
            val trackingService = activity.trackingService

            if (wp.id != -1L && trackingService != null) {
                TrackingHelper.startTrackingAt(activity, trackingService, wp)
            } else {
                val repo = WaypointRepository.getInstance(activity)

                wp.zoomLevel = activity.mapView.zoomLevel
                val wpId = repo.insertWaypointRecord(wp, false)

                val gp = wp.location

                try {
                    trackingService?.startGotoTarget(gp.latitude, gp.longitude, wp.name, wpId)
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }
            }

            // The sheet closes after either branch, but it stays open for other hosts.
            dismissSheet()
        }
    }

    private fun stopNavigation() {
        getTrackingService()?.stopGoto()
    }

    private fun onGotoButton(v: View) {
        gotoWaypoint()
    }

    private fun onStopButton(v: View) {
        stopNavigation()
    }

    private fun onSearchNearbyClicked(gp: GeoPoint2, @Suppress("UNUSED_PARAMETER") v: View) {
        activity?.let { act ->
            if (act is BaseMapActivity) {
                // Only a BaseMapActivity host starts the search, centred on the point converted to
                // a Location.
                SearchResultsLauncher.launch(
                    act,
                    2317,
                    LocationProvider.toLocation(gp)
                )
            }
        }
    }

    /**
     * Needs the views bound by onCreateView. When no last location exists, distance is hidden but
     * tvBearing keeps its previous visibility. Bearing is shown only when its preference is on,
     * which defaults to true.
     */
    fun showFeatureInfo(ctx: Context, gp: GeoPoint2) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val lastLoc = LocationProvider.getLastLocation(ctx)

        if (lastLoc != null) {
            tvDistance.text = DistanceUnits.toDistanceValue(distanceCalc.distanceFromLocation(lastLoc, gp), null).format(ctx)

            tvDistance.visibility = View.VISIBLE

            if (prefs.getBoolean(PREF_BEARING, true)) {
                val bearingVal = distanceCalc.bearingFromLocation(lastLoc, gp)

                tvBearing.text = "${getString(R.string.bearing)}: ${
                    DistanceUnits.bearingValue(bearingVal.toFloat(), null).formatWithStyle(ctx, DistanceFormatter.Style.NORMAL)
                }"

                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } else {
            tvDistance.visibility = View.GONE
        }

        // The nearby button appears only when nearby search is available, and its listener
        // captures this call's point.
        val baseLabelView = NearbySearchSupport.getInstance(ctx)
        if (baseLabelView.isAvailable(ctx)) {
            btSearchNearby.setOnClickListener { v -> onSearchNearbyClicked(gp, v) }
            btSearchNearby.visibility = View.VISIBLE
        } else {
            btSearchNearby.visibility = View.GONE
        }

        val coordStr = coordProvider.formatCoordinateWithContext(ctx, gp)
        tvCoords.text = coordStr
        // The name starts as the coordinate string and may later be replaced by the geocoder.
        tvName.text = coordStr

        coordsContainer.visibility = View.VISIBLE
        updateGotoButton()

        btShare.setOnClickListener { showShareDialog() }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        // These are assigned before applyPreferences because its async callbacks write into this
        // waypoint.
        featureInfo = gp
        waypoint = Waypoint("", gp.latitude, gp.longitude, System.currentTimeMillis())

        applyPreferences(ctx, gp)

        updatePeek()
    }

    /**
     * Leaves the button untouched when there is no tracking service. A trackId of -1 means no
     * target is set, and a null waypoint compares as 0. For example, trackId 42 and waypoint id 42
     * give the stop button, while trackId 42 and id 7 give go-to.
     */
    override fun updateGotoButton() {
        val trackingService = getTrackingService()

        if (trackingService != null) {
            val trackingTargetId = trackingService.trackId
            val wpId = waypoint?.id ?: 0L

            btGoto.let { button ->
                if (trackingTargetId != -1L && trackingTargetId == wpId) { // navigating to this target
                    button.isSelected = true
                    button.setText(R.string.stop_navigation)
                    button.setOnClickListener { v -> onStopButton(v) }
                } else {
                    button.isSelected = false
                    button.setText(R.string.go_to)
                    button.setOnClickListener { v -> onGotoButton(v) }
                }

                button.isEnabled = true
            }
        }
    }

    /**
     * The argument key for the shown point and the preference keys; the five preference keys are
     * exactly those that trigger a redraw.
     */
    companion object {
        private const val KEY_GP = "gp"
        private const val PREF_FETCH_LOCATION = "mrkr.fetch_loc"
        private const val PREF_W3W = "mrkr_coord_w3w"
        private const val PREF_FETCH_HEIGHT = "mrkr.fetch_height"
        private const val PREF_BEARING = "mrkr_bear"
        private const val PREF_DISTANCE = "mrkr_dist"
    }
}
