/*
 * Shows one geocoded place in a bottom sheet and offers actions on it: save as a waypoint, go to
 * it, share or export it, search nearby and list its extra details. onCreateView looks up every
 * view, wires the fixed buttons and, if the arguments hold a Place, passes it to bindResult and
 * stores it in searchResult. bindResult fills the texts, computes distance and bearing from the
 * last known location and starts an elevation request whose callback later writes tvAlt. Save and
 * go-to both persist the place through toWaypoint and add the stored waypoint to a map overlay.
 * Overlay changes happen only when the host activity is a BaseMapActivity, which is then cast to
 * LayerToggleHost.
 */
package app.featureinfo

import sheets.BottomSheetFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.AuthCallback
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.GeoServiceClient
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R
import com.miberen.mapapp.view.IdLabelView
import app.dialogs.DetailsFragment
import app.dialogs.ExportFormatDialog
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.NetworkUtils
import app.geo.setStringOrHide
import app.geocode.Place
import app.geocode.SearchResultsLauncher
import app.overlay.SearchResultsOverlay
import app.overlay.WaypointLabelOverlay
import model.Waypoint
import org.json.JSONException
import waypoints.NearbySearchSupport
import waypoints.WaypointRepository

class SearchResultFragment : BottomSheetFragment<Place>() {
    /**
     * Never changes, so isPeekEnabled always returns true.
     */
    private val hasPeek = true

    override fun isPeekEnabled(): Boolean {
        return hasPeek
    }

    override fun getPeekHeight(ctx: Context): Int {
        // Before layout, containerPeek reports a height of 0, so the dimension resource is used
        // until the peek container has been measured; calling this before onCreateView throws,
        // because containerPeek is lateinit.
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else {
            resources.getDimensionPixelSize(R.dimen.peek_height)
        }
    }

    /**
     * All views below are assigned only in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var containerPeek: View
    private lateinit var idLabelView: IdLabelView
    private lateinit var btMore: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvOpeningHours: TextView
    private lateinit var tvAlt: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvExtra: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btOther: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btWeather: Button

    /**
     * Null when the arguments carry no "searchResult"; every action method returns early in that
     * case.
     */
    private var searchResult: Place? = null
    /**
     * Shared by the distance and bearing calculations in bindResult.
     */
    private val geoCalc = GeoDistance()

    private class ErrorCallback : AuthCallback {
        // Only the message is logged and errorCode is ignored, so a failed elevation request
        // leaves tvAlt unchanged.
        override fun onSignInResult(errorCode: AuthCallback.AuthStatus, s: String?) {
            Logger.d(s)
        }
    }

    private fun loadElevation(ctx: Context, place: Place) {
        // Both conditions must hold, and the "mrkr.fetch_height" preference defaults to false, so
        // no request is made unless it has been switched on.
        if (NetworkUtils.isNetworkAvailable(ctx) && PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("mrkr.fetch_height", false)
        ) {
            GeoServiceClient.requestAtPoint(ctx, place, { response ->
                if (!this.isAdded) {
                    return@requestAtPoint
                }

                try {
                    // Expects a response shaped like {"result":[{"height":...}]}; a missing key or
                    // an empty array throws JSONException, which is caught below.
                    val result = response.getJSONArray("result")
                    val jResults = result.getJSONObject(0)
                    if (jResults != null && jResults.has("height")) {
                        val height = jResults.getDouble("height")
                        // The text is the altitude label, ": ", then the height formatted by
                        // DistanceUnits.altitude.
                        val heightStr = getString(R.string.altitude) + ": " +
                            DistanceUnits.altitude(height, null).format(ctx)
                        tvAlt.text = heightStr
                    }
                } catch (e: JSONException) {
                    // Bad JSON is only logged, so tvAlt keeps whatever it showed before.
                    Logger.logException(e)
                }

            }, ErrorCallback())
        }
    }

    // overlay 28 shows the search results, overlay 2 the waypoints
    override fun detachOverlay() {
        val act = activity
        if (act is BaseMapActivity) {
            val overlayHost = (act as LayerToggleHost).getFeatureSet(0)
            (overlayHost?.getOverlay(28) as SearchResultsOverlay).setSearchResults(null)
            act.mapView.redraw()
        }
    }

    private fun showSearchOverlay() {
        val act = activity
        if (act is BaseMapActivity) {
            (act as LayerToggleHost).getFeatureSet(0)?.getOverlay(28)
            act.mapView.redraw()
        }
    }

    /**
     * Returns false only when there is no activity or no place; if the rating prompt is shown it
     * returns true without saving anything.
     */
    private fun saveWaypoint(): Boolean {
        val act = activity ?: return false
        val searchResult = searchResult ?: return false

        if (AppHelper.promptRatingIfNeeded(act)) {
            return true
        }

        // The waypoint is written to the repository before the activity type is checked, so it is
        // stored even when no overlay gets updated.
        val wp = toWaypoint()
        if (wp != null && act is BaseMapActivity) {
            (act as LayerToggleHost).getFeatureSet(0)?.let { overlayHost ->
                val searchResultsOverlay = overlayHost.getSearchResultsOverlayOrNull()
                // The place moves from the search-results layer to the waypoint layer instead of
                // appearing in both.
                searchResultsOverlay?.removeSearchResult(searchResult)

                (overlayHost.getOverlay(2) as WaypointLabelOverlay).addWaypoint(wp)

                act.mapView.redraw()

                hidePeek()
            }
        }

        return true
    }

    /**
     * Converts the place, inserts it and reads it back by the returned id, so the caller gets a
     * Waypoint carrying the repository's id; it returns null when the context, the place or the
     * conversion is missing, and it writes to the repository on every call.
     */
    private fun toWaypoint(): Waypoint? {
        val ctx = context ?: return null
        val searchResult = searchResult ?: return null

        val repo = WaypointRepository.getInstance(ctx)
        val wp = AppHelper.toWaypoint(ctx, searchResult) ?: return null

        val id = repo.insertWaypointRecord(wp, true)
        return repo.getWaypoint(id)
    }

    /**
     * Unlike toWaypoint, this does not persist anything: the converted waypoint goes to the dialog
     * as a one-element list under "tmpWPs".
     */
    private fun openWaypointEditor() {
        val ctx = context ?: return
        val searchResult = searchResult ?: return

        val wp = AppHelper.toWaypoint(ctx, searchResult)

        ExportFormatDialog().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }

            DialogHelper.showDialog(this@SearchResultFragment.activity, this)
        }
    }

    /**
     * A missing tracking service only skips starting the goto target; the waypoint is still saved,
     * added to the overlay and the peek hidden.
     */
    private fun navigateToResult() {
        val ts = getTrackingService()
        // The repository id of the stored waypoint is passed along with its position and name.
        toWaypoint()?.let { wp ->
            ts?.startGotoTarget(wp.latitude, wp.longitude, wp.name, wp.id)

            val act = activity
            if (act is BaseMapActivity) {
                (act as LayerToggleHost).getFeatureSet(0)?.let { overlayHost ->
                    (overlayHost.getOverlay(2) as WaypointLabelOverlay).addWaypoint(wp)
                }
            }

            hidePeek()
        }
    }

    /**
     * Runs on every bind, resetting the label and listener; the button stays disabled while
     * getTrackingService returns null.
     */
    override fun updateGotoButton() {
        val ts = getTrackingService()

        btGoto.setText(R.string.go_to)
        btGoto.setOnClickListener {
            navigateToResult()
        }
        btGoto.isEnabled = ts != null
    }

    /**
     * Writes the lateinit views, so it must run after they are assigned; onCreateView calls it
     * before setting the searchResult field, which works because the click listeners read that
     * field only when tapped.
     */
    fun bindResult(ctx: Context, searchResult: Place) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        idLabelView.text = searchResult.website

        // The details button appears only when the place has extras, which are handed to
        // DetailsFragment as a Serializable under "stringMap".
        if (!searchResult.extras.isEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener {
                val dlg = DetailsFragment()
                val args = Bundle()
                args.putSerializable("stringMap", searchResult.extras)
                dlg.arguments = args
                DialogHelper.showDialog(activity, dlg)
            }
        } else {
            btMore.visibility = View.GONE
        }

        tvName.text = searchResult.title
        tvDesc.setStringOrHide(searchResult.type)
        tvPhone.setStringOrHide(searchResult.phone)
        tvOpeningHours.setStringOrHide(searchResult.openingHours)

        // Distance and bearing both need a last known location; without one, the distance row is
        // hidden.
        val location = LocationProvider.getLastKnownLocation(ctx)
        if (location != null) {
            tvDistance.text = DistanceUnits.distance(geoCalc.distanceToLocation(searchResult, location), null)
                .format(ctx)
            tvDistance.visibility = View.VISIBLE

            // The "mrkr_bear" preference defaults to true, so the bearing is shown unless it is
            // switched off.
            val showBearingToMarker = sharedPrefs.getBoolean("mrkr_bear", true)

            if (showBearingToMarker) {
                // The bearing is measured from the user's location towards the place, then
                // narrowed to Float for formatting.
                val bear = geoCalc.bearingFromLocation(location, searchResult)
                val s = StringBuilder(getString(R.string.bearing))
                    .append(": ")
                    .append(
                        DistanceUnits.bearing(bear.toFloat(), null)
                            .formatWithStyle(ctx, DistanceFormatter.Style.NORMAL)
                    )
                    .toString()

                tvBearing.text = s
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }

        } else {
            tvDistance.visibility = View.GONE
        }

        val nearbySearch = NearbySearchSupport.getInstance(ctx) as NearbySearchSupport
        // The nearby-search button is wired and shown only when that support reports itself
        // available for this context.
        if (nearbySearch.isAvailable(ctx)) {
            btSearchNearby.setOnClickListener {
                val act = activity
                if (act is BaseMapActivity) {
                    SearchResultsLauncher.launch(act, 2317, LocationProvider.toLocation(searchResult))
                }
            }
            btSearchNearby.visibility = View.VISIBLE
        }

        // The coordinate format is rebuilt from the current preferences on each bind, so a changed
        // setting applies to the next result.
        val coordFormatter = CoordFormatProvider.createFromPrefs(ctx, sharedPrefs)
        val coords = coordFormatter.formatCoordinateWithContext(ctx, searchResult)
        tvCoords.text = coords
        coordsContainer.visibility = View.VISIBLE

        updateGotoButton()

        btShare.setOnClickListener { openWaypointEditor() }
        btShare.isEnabled = true

        // The weather button is always hidden for search results.
        btWeather.visibility = View.GONE

        // Started last; its callback fills tvAlt only when the response arrives.
        loadElevation(ctx, searchResult)

        // Called after every text and visibility in the sheet has been set.
        updatePeek()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_search_result, container, false)

        containerPeek = v.findViewById(R.id.container_peek)
        idLabelView = v.findViewById(R.id.id_label_view)
        btMore = v.findViewById(R.id.bt_more)
        tvName = v.findViewById(R.id.tv_name)
        tvDesc = v.findViewById(R.id.tv_desc)
        tvPhone = v.findViewById(R.id.tv_phone)
        tvOpeningHours = v.findViewById(R.id.tv_opening_hours)
        tvAlt = v.findViewById(R.id.tv_alt)
        tvBearing = v.findViewById(R.id.tv_bearing)
        tvDistance = v.findViewById(R.id.tv_distance)
        coordsContainer = v.findViewById(R.id.coords_container)
        tvCoords = v.findViewById(R.id.tv_coords)
        tvExtra = v.findViewById(R.id.tv_extra)

        btSave = v.findViewById(R.id.bt_save)
        // Saves the place and then collapses the peek.
        btSave.setOnClickListener {
            saveWaypoint()
            hidePeek()
        }

        btGoto = v.findViewById(R.id.bt_goto)
        btShare = v.findViewById(R.id.bt_share)
        btShare.setOnClickListener { openWaypointEditor() }
        btWeather = v.findViewById(R.id.bt_weather)
        // Always made visible here; a tap calls showSearchOverlay and then hides the peek.
        val btShowResults = v.findViewById<Button>(R.id.bt_show_results)
        btShowResults.visibility = View.VISIBLE
        btShowResults.setOnClickListener {
            showSearchOverlay()
            hidePeek()
        }

        btOther = v.findViewById(R.id.bt_other)
        btSearchNearby = v.findViewById(R.id.bt_search_nearby)

        // Loaded before any place is bound.
        MapAppSpecificsLoader.getInstance(context).load()
        val args = arguments
        if (args != null) {
            // A missing or null parcelable skips binding, and the field is then set to null.
            val searchResult: Place? = args.getParcelable("searchResult")
            val ctx = context
            if (searchResult != null && ctx != null) {
                bindResult(ctx, searchResult)
            }

            // Assigned even when there is no context, so the actions still have a place to work on
            // later.
            this.searchResult = searchResult
        }

        return v
    }

    companion object {
    }
}
