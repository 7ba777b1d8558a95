/*
 * Lets the user choose a route's start and end points and save the computed route. Tapping either
 * label opens a popup menu that launches either a map picker or a waypoint list. The chosen point
 * comes back through onActivityResult, where the request code decides which end it fills. Labels
 * show a point's "name" extra when it is non-blank, or else its coordinates formatted by
 * coordFormatter. saveRoute stores the route held by routeHolder in RouteDatabase, then closes
 * this activity and opens the route list.
 */
package app.route.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import waypoints.RouteDatabase
import waypoints.WaypointRepository
import app.geo.LocationProvider
import model.GeoPoint
import model.RouteInfo
import model.Waypoint
import app.routing.RouteHolder
import com.miberen.mapapp.CoordFormat
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.SelectLocationFromMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.WaypointListFragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoutePlannerFragment : Fragment() {

    /**
     * Each label has two request codes. The TRACK_POINT codes go to the map picker and return a
     * GeoPoint under "location". The TRACK codes go to the waypoint list and return ids under
     * "wps_ids". onActivityResult relies on all four values being distinct.
     */
    companion object {
        const val REQ_CODE_SELECT_TRACK_POINT_FOR_START = 123
        const val REQ_CODE_SELECT_TRACK_FOR_START = 124
        const val REQ_CODE_SELECT_TRACK_POINT_FOR_END = 125
        const val REQ_CODE_SELECT_TRACK_FOR_END = 126
    }

    /**
     * Both points stay null until chosen, passed in through arguments, or, for the start only,
     * filled from the last known location.
     */
    private var startPoint: GeoPoint? = null
    private var endPoint: GeoPoint? = null

    private lateinit var startLabel: TextView
    private lateinit var endLabel: TextView
    private lateinit var inverseButton: ImageButton
    private lateinit var routeTypeSpinner: Spinner
    private lateinit var routeCard: CardView
    private lateinit var headerText: TextView

    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * Assigned in onCreateView only after loadCurrentLocation runs, so any earlier showPoint call
     * must reach the name branch rather than this formatter.
     */
    private lateinit var coordFormatter: CoordFormat

    /**
     * saveRoute does nothing unless this holder exists and reports isReady.
     */
    private var routeHolder: RouteHolder? = null

    /**
     * Never overwrites a start the user already has, and leaves the start null when no last known
     * location is available.
     */
    private fun loadCurrentLocation() {
        val ctx = context ?: return
        if (startPoint != null) return

        val loc = LocationProvider.getLastKnownLocation(ctx)
        if (loc != null) {
            val name = getString(R.string.my_location)
            // The "name" extra makes showPoint display the localized label instead of raw
            // coordinates.
            startPoint = GeoPoint(loc.latitude, loc.longitude).apply {
                setExtra("name", name)
            }
            showPoint(startLabel, startPoint)
        }
    }

    /**
     * Flags only a missing start, so calling it after the end changes also reminds the user to
     * pick a start.
     */
    private fun showStartError() {
        if (startPoint == null) {
            startLabel.error = "Choose start!"
        }
    }

    /**
     * Requires both points; if either is null, nothing changes and no animation runs.
     */
    private fun swapPoints() {
        val s = startPoint ?: return
        val e = endPoint ?: return

        val rotate = RotateAnimation(
            0F, 180F,
            Animation.RELATIVE_TO_SELF, 0.5F,
            Animation.RELATIVE_TO_SELF, 0.5F
        ).apply {
            duration = 300
        }
        inverseButton.startAnimation(rotate)

        // Captures the start before startPoint is reassigned, so the end can receive it.
        val tmp = GeoPoint(s)
        startPoint = e
        endPoint = tmp
        showPoint(startLabel, startPoint)
        showPoint(endLabel, endPoint)
    }

    /**
     * Only the first id is used, so if the list returns several waypoints, the first one wins.
     * Returns null for a missing or empty array, a detached fragment, or whatever the repository
     * returns for an unknown id.
     */
    private fun readRouteResult(intent: Intent): Waypoint? {
        val ctx = context ?: return null
        val idAsLongArray = intent.getLongArrayExtra("wps_ids") ?: return null
        if (idAsLongArray.isEmpty()) return null

        val repo = WaypointRepository.getInstance(ctx)
        return repo.getWaypoint(idAsLongArray.first())
    }

    private fun onStartClick(v: View) {
        showRouteMenu(v, REQ_CODE_SELECT_TRACK_POINT_FOR_START, REQ_CODE_SELECT_TRACK_FOR_START)
    }

    private fun onEndClick(v: View) {
        showRouteMenu(v, REQ_CODE_SELECT_TRACK_POINT_FOR_END, REQ_CODE_SELECT_TRACK_FOR_END)
    }

    private fun onInverseClick(v: View) {
        swapPoints()
    }

    /**
     * A null point leaves the label's existing text as it is. A name of null, empty or whitespace
     * falls back to formatted coordinates.
     */
    private fun showPoint(tv: TextView, p: GeoPoint?) {
        if (p != null) {
            val nameFromData = p.getStringAttribute("name")
            if (nameFromData == null || nameFromData.isBlank()) {
                tv.text = coordFormatter.formatCoordinate(p)
            } else {
                tv.text = nameFromData
            }
        }
    }

    /**
     * Both codes are passed along so that a single menu layout can serve both the start and the
     * end labels.
     */
    private fun showRouteMenu(anchor: View, mapReqCode: Int, listReqCode: Int) {
        val ctx = context ?: return
        val menu = PopupMenu(ctx, anchor)
        menu.inflate(R.menu.select_point)
        menu.setOnMenuItemClickListener { onRouteMenuItem(mapReqCode, listReqCode, it) }
        menu.show()
    }

    private fun onRouteMenuItem(mapReqCode: Int, listReqCode: Int, mi: MenuItem): Boolean {
        return when (mi.itemId) {
            R.id.select_from_map -> {
                val intent = Intent(activity, SelectLocationFromMapActivity::class.java)
                // When there is no tiled layer, the picker receives -1 as the layerId.
                val layer = mapPreviewFragment
                    .getMapView().tiledMapLayer
                intent.putExtra("layerId", layer?.id ?: -1L)
                // Only the start's map code centres the picker on the start. Every other code
                // centres it on the end, and no centre is sent when that point is null.
                val initCenter = if (mapReqCode == REQ_CODE_SELECT_TRACK_POINT_FOR_START) startPoint else endPoint
                initCenter?.let {
                    intent.putExtra("init_center", it)
                }
                startActivityForResult(intent, mapReqCode)
                true
            }

            R.id.select_from_waypoints -> {
                val intent = Intent(activity, WaypointListFragmentActivity::class.java)
                intent.putExtra("req_code", 1)
                startActivityForResult(intent, listReqCode)
                true
            }

            else -> false
        }
    }

    /**
     * Cancelled results and results without data are ignored, so the current points stay
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        if (data == null) return

        when (requestCode) {
            REQ_CODE_SELECT_TRACK_POINT_FOR_START -> {
                val loc = data.getParcelableExtra<GeoPoint>("location")
                if (loc != null) {
                    startLabel.text = coordFormatter.formatCoordinate(loc)
                    // An existing point is updated in place with set; a new GeoPoint is built only
                    // when the slot is empty.
                    startPoint = startPoint?.apply { set(loc) } ?: GeoPoint(loc)
                    showStartError()
                }
            }

            REQ_CODE_SELECT_TRACK_FOR_START -> {
                val result = readRouteResult(data)
                if (result != null) {
                    // The label shows the waypoint name, while the stored point keeps only the
                    // location converted by GeoPoint.fromLocation.
                    startLabel.text = result.getName()
                    val picked = GeoPoint.fromLocation(result.getLocation())
                    startPoint = startPoint?.apply { set(picked) } ?: picked
                    showStartError()
                }
            }

            REQ_CODE_SELECT_TRACK_POINT_FOR_END -> {
                val loc = data.getParcelableExtra<GeoPoint>("location")
                if (loc != null) {
                    endLabel.text = coordFormatter.formatCoordinate(loc)
                    endPoint = endPoint?.apply { set(loc) } ?: GeoPoint(loc)
                    // The end was just filled, so this only restates the error state of the start.
                    showStartError()
                }
            }

            REQ_CODE_SELECT_TRACK_FOR_END -> {
                val result = readRouteResult(data)
                if (result != null) {
                    endLabel.text = result.getName()
                    val picked = GeoPoint.fromLocation(result.getLocation())
                    endPoint = endPoint?.apply { set(picked) } ?: picked
                    showStartError()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_route_planner, container, false)

        startLabel = rootView.findViewById<TextView>(R.id.tv_start).apply {
            setOnClickListener { onStartClick(it) }
        }
        endLabel = rootView.findViewById<TextView>(R.id.tv_end).apply {
            setOnClickListener { onEndClick(it) }
        }

        inverseButton = rootView.findViewById<ImageButton>(R.id.bt_route_inverse).apply {
            setOnClickListener { onInverseClick(it) }
        }

        routeTypeSpinner = rootView.findViewById(R.id.spinner_route_type)
        routeTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                showStartError()
            }
        }

        routeCard = rootView.findViewById(R.id.card_route)
        headerText = rootView.findViewById(R.id.tv_header)

        val mapPreviewFragmentId = R.id.map_preview_fragment
        mapPreviewFragment = childFragmentManager.findFragmentById(mapPreviewFragmentId) as TileMapPreviewFragment

        // Runs before the arguments are read, so a "start.gp" argument replaces any location-based
        // start.
        if (startPoint == null) loadCurrentLocation()

        coordFormatter = CoordFormatProvider.createFromDefaultPrefs(requireContext())

        arguments?.let {
            if (it.containsKey("start.gp")) {
                // The argument is cast directly to GeoPoint; a value of any other Parcelable type
                // throws a ClassCastException.
                startPoint = it.getParcelable<Parcelable>("start.gp") as GeoPoint
                showPoint(startLabel, startPoint)
            }
            if (it.containsKey("end.gp")) {
                endPoint = it.getParcelable<Parcelable>("end.gp") as GeoPoint
                showPoint(endLabel, endPoint)
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        if (startPoint != null && endPoint != null) {
            showStartError()
        }
    }

    fun saveRoute() {
        if (routeHolder?.isReady() != true) {
            return
        }

        val db = RouteDatabase.getInstance(requireContext())

        // The label texts are read on Main, the database insert runs on IO, and the also block
        // resumes on Main for the activity calls.
        CoroutineScope(Dispatchers.Main).launch {
            val start = startLabel.text
            val end = endLabel.text
            // For example, labels "Home" and "Office" give the route name "Home - Office".
            val name = "$start - $end"
            val routeInfo = RouteInfo(name)
            routeInfo.source = 4

            withContext(Dispatchers.IO) {
                // Only the first route result is stored, and its points are passed as both
                // arguments of insertRouteWithContour.
                val route = routeHolder!!.getRouteResult().first().points
                route?.let {
                    db.insertRouteWithContour(routeInfo, it, it)
                } ?: -1L
            }.also {
                activity?.finish()

                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing route list activity in the task,
                // dropping the activities above it.
                val intent = Intent(activity, P2PRouteListFragmentActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
            }
        }
    }
}
