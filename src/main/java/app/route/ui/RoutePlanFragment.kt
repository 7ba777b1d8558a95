/*
 * Runs a route-planning screen on top of the map activity. It reads a start and end point from its
 * arguments, shows them as labels, and lets the user swap them or open a location search. It also
 * adds its own content to the activity's shared bottom sheet: elevation and distance views plus
 * three expandable sections, each of which adds or removes a child fragment by tag. Route type
 * buttons are rebuilt each time the view model's instructions emit. The start button branches on a
 * preference, and on view teardown the sheet content is detached, with the toolbar and overlay
 * reset only when no route was started.
 */
package app.route.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import app.geo.DistanceFormatter
import app.geo.Logger
import app.geo.setStringOrHide
import app.navigation.NavigableRouteOverlay
import com.miberen.mapapp.R
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.CoordFormat
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.RouteTypeEntry
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.SearchResultsFragment
import com.miberen.mapapp.TrackingHelper
import com.miberen.mapapp.route.RouteRoadClassesFragment
import com.miberen.mapapp.route.RouteSurfaceFragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GeoPoint2
import model.GeoPoint
import model.Waypoint
import navigation.RouteModel
import routing.RouteProviderInfo
import waypoints.RouteDatabase

class RoutePlanFragment: Fragment() {
    /**
     * Scoped to the activity, so any fragment of the same activity asking for this view model type
     * gets the same instance and its provider, error message and route result.
     */
    private val viewModel by activityViewModels<RouteProviderViewModel>()

    private lateinit var mapView: ScreenTileMapView2
    /**
     * Filled in by updateRoute from the overlay manager and stays null until both points are
     * known.
     */
    private var routeOverlay: NavigableRouteOverlay? = null

    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout

    /**
     * Only startGuidedNavigation reads this, and while it is null a guided start does nothing.
     */
    private var pendingRoute: RouteModel? = null
    /**
     * Set just before the fragment removes itself for guided navigation, so that onDestroyView
     * leaves the toolbar and route overlay in place.
     */
    private var routeStarted = false

    private lateinit var rootView: View
    private lateinit var tvRouteStart: TextView
    private lateinit var tvRouteEnd: TextView
    private lateinit var tvError: TextView
    private lateinit var btRouteInverse: ImageButton
    private lateinit var btRouteTypeContainer: LinearLayout
    /**
     * Inflated apart from rootView and added to the activity's bottom_sheet layout, so it outlives
     * this fragment's view unless onDestroyView removes it.
     */
    private lateinit var bottomSheetView: View
    private lateinit var tvSheetHeader: TextView
    private lateinit var tvSheetInfo: TextView
    private lateinit var btStart: Button
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvAscent: TextView
    private lateinit var tvDescent: TextView
    private lateinit var tvMinElevation: TextView
    private lateinit var tvMaxElevation: TextView
    private lateinit var tvDistance: TextView
    /**
     * Remembers the one button drawn as selected so that the next pick can clear it.
     */
    private var selectedRouteTypeButton: View? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * Both come from the arguments, and if either is null then updateRoute and inverseRoute return
     * without doing anything.
     */
    private var startPoint: GeoPoint? = null
    private var endPoint: GeoPoint? = null

    /**
     * Set in onCreateView; bindPointLabel needs it for its coordinate fallback.
     */
    private lateinit var cProv: CoordFormat
    private lateinit var mapActivity: BaseMapActivity

    private val navigationHelper = DistanceFormatter()

    private fun onRouteStartClick() {
        showLocationSearch(startPoint)
    }

    private fun onRouteInverseClick() {
        inverseRoute()
    }

    private fun onStartButtonClick() {
        startNavigation()
    }

    private fun onSheetToggleClick() {
        toggleBottomSheet()
    }

    /**
     * Returns true only when a fragment with the tag exists and its removal was committed, and
     * false when none is attached; dismissPanels relies on this to chain calls.
     */
    private fun removeFragment(tag: String): Boolean {
        val fm = parentFragmentManager
        return fm.findFragmentByTag(tag)?.let {
            fm.beginTransaction().remove(it).commit()
            true
        } ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or missing keys leave the points null.
        arguments?.let {
            startPoint = it.getParcelable("startPoint")
            endPoint = it.getParcelable("endPoint")
        }
        viewModel.resetRouteService(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.frag_route_plan, container, false)
        rootView.findViewById<View>(R.id.bt_close).setOnClickListener { onMapButtonClick() }

        tvRouteStart = rootView.findViewById<TextView>(R.id.tv_route_start).apply {
            setOnClickListener { onRouteStartClick() }
        }
        tvRouteEnd = rootView.findViewById(R.id.tv_route_end)
        tvError = rootView.findViewById(R.id.tv_error)
        btRouteInverse = rootView.findViewById<ImageButton>(R.id.bt_route_inverse).apply {
            setOnClickListener { onRouteInverseClick() }
        }
        btRouteTypeContainer = rootView.findViewById(R.id.route_type_container)

        val ctx = requireContext()
        cProv = CoordFormatProvider.createFromDefaultPrefs(ctx)

        // The host must be a BaseMapActivity, because this cast throws for any other activity.
        mapActivity = activity as BaseMapActivity
        bottomSheetView = inflater.inflate(R.layout.route_plan_sheet, container, false)
        tvSheetHeader = bottomSheetView.findViewById(R.id.tv_sheet_header)
        tvSheetInfo = bottomSheetView.findViewById(R.id.tv_sheet_info)
        btStart = bottomSheetView.findViewById<Button>(R.id.bt_start).apply {
            // The start button begins disabled.
            isEnabled = false
            setOnClickListener { onStartButtonClick() }
        }
        elevView = bottomSheetView.findViewById<ElevationProfileView>(R.id.elev_view).apply {
            xyScaleMax = 10.0
        }
        tvAscent = bottomSheetView.findViewById(R.id.tv_ascent)
        tvDescent = bottomSheetView.findViewById(R.id.tv_descent)
        tvMinElevation = bottomSheetView.findViewById(R.id.tv_min_elevation)
        tvMaxElevation = bottomSheetView.findViewById(R.id.tv_max_elevation)
        tvDistance = bottomSheetView.findViewById(R.id.tv_distance)
        // Expanding adds a child fragment into this section's own container under a tag, and
        // collapsing removes it by the same tag, so the two tags must stay identical.
        expandableSurfaceTitleView = bottomSheetView.findViewById<ExpandableTitledLinearLayout>(R.id.surface_container).apply {
            setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.panel_enter,
                                R.anim.panel_exit
                            ).add(R.id.surface_container, RouteSurfaceFragment(), "frag_surface")
                            .commit()
                    } else {
                        removeFragment("frag_surface")
                    }
                }
            })
        }
        expandableRoadClassesTitleView = bottomSheetView.findViewById<ExpandableTitledLinearLayout>(R.id.road_classes_container).apply {
            setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.panel_enter,
                                R.anim.panel_exit
                            ).add(R.id.road_classes_container, RouteRoadClassesFragment(), "frag_road_classes")
                            .commit()
                    } else {
                        removeFragment("frag_road_classes")
                    }
                }
            })
        }
        expandableInstructionsTitleView = bottomSheetView.findViewById<ExpandableTitledLinearLayout>(R.id.instructions_container).apply {
            setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        // Unlike the other sections, the instructions fragment goes into the
                        // activity's fragment_container rather than into the sheet.
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.sheet_enter,
                                R.anim.sheet_exit
                            ).add(R.id.fragment_container, RouteInstructionsFragment(), "frag_instr")
                            .commit()
                        // Relies on bottomSheetBehavior, which is only set further down when the
                        // activity has a bottom_sheet view.
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        closeInstructions()
                    }
                }
            })
        }

        // If the activity has no bottom_sheet, the behavior stays uninitialized and the sheet
        // content is never shown.
        val rvSheet = mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)
        rvSheet?.let {
            bottomSheetBehavior = BottomSheetBehavior.from<View>(it).apply {
                state = BottomSheetBehavior.STATE_COLLAPSED
                peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
                isHideable = false
            }
            // The whole sheet acts as a toggle through onSheetToggleClick.
            it.addView(bottomSheetView)
            it.setOnClickListener { onSheetToggleClick() }
        }

        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed,
        // not when the fragment is.
        viewModel.errorMessage.observe(viewLifecycleOwner) { tvError.setStringOrHide(it) }
        viewModel.reportMissingService(requireContext())

        // Each emission rebuilds every route type button and then refreshes the route.
        viewModel.instructions.observe(viewLifecycleOwner) { routeTypes ->
            populateRouteTypes(routeTypes)
        }

        return rootView
    }

    override fun onDestroyView() {
        // The sheet content was added to the activity's layout, so it has to be removed there
        // explicitly.
        mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)?.removeView(bottomSheetView)

        // When a route has started, the toolbar and route overlay are left as navigation needs
        // them.
        if (!routeStarted) {
            mapActivity.setupToolbar()
            mapActivity.getOverlayManager()?.removeOverlay(29)
            // mapView is only set in updateRoute, so this check guards the case where both points
            // were never known.
            if (::mapView.isInitialized) mapView.redraw()
        }

        super.onDestroyView()
    }

    private fun toggleBottomSheet() {
        // Any state other than collapsed, such as expanded, dragging or settling, leads to
        // collapsed, and only collapsed leads to expanded.
        bottomSheetBehavior.state =
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
                BottomSheetBehavior.STATE_EXPANDED
            else
                BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun selectRouteType(routeType: RouteProviderInfo?, routeTypeButton: Button, view: View) {
        viewModel.provider
        // With a non-null type, the previous button is cleared, the new one is marked, the
        // provider is stored, and a route is requested if both points are set.
        if (routeType != null) {
            val selectedRouteTypeButton = selectedRouteTypeButton
            selectedRouteTypeButton?.isSelected = false
            routeTypeButton.isSelected = true
            this.selectedRouteTypeButton = routeTypeButton

            viewModel.setProvider(routeType)
            val start = startPoint
            val end = endPoint
            if(start != null && end != null) requestRoute(start, end)
        }
    }

    private fun populateRouteTypes(routeTypes: List<*>) {
        val ctx = context ?: return

        // Clearing first keeps repeated emissions from stacking duplicate buttons.
        btRouteTypeContainer.removeAllViews()
        for (routeTypeEntry in routeTypes) {
            RouteTypeEntry.check(routeTypeEntry)
            val routeTypeButton = RouteDialogs.createRouteButton(ctx, null, btRouteTypeContainer)

            viewModel.provider
            routeTypeButton.isSelected = true
            if (routeTypeButton.isSelected) {
                selectedRouteTypeButton = routeTypeButton
            }
            routeTypeButton.setOnClickListener { view -> selectRouteType(null, routeTypeButton, view) }

            btRouteTypeContainer.addView(routeTypeButton)
        }
        // Runs after the buttons are rebuilt, so labels and overlay refresh on every emission.
        updateRoute(ctx, startPoint, endPoint)
    }

    private fun updateRoute(context: Context, start: GeoPoint?, end: GeoPoint?) {
        // Both endpoints are needed, and one missing point leaves the labels and overlay
        // untouched.
        if (start == null || end == null) {
            return
        }
        bindPointLabel(tvRouteStart, start)
        bindPointLabel(tvRouteEnd, end)

        // This is the only place mapView gets assigned.
        mapView = mapActivity.mapView
        // 29 is the id of the navigable route overlay
        routeOverlay = mapActivity.getOverlayManager()?.getOverlay(29) as NavigableRouteOverlay
        mapActivity.isToolbarAnimated()
        requestRoute(start, end)
    }

    private fun requestRoute(start: GeoPoint, end: GeoPoint) {
        viewModel.provider
    }

    private fun inverseRoute() {
        // Both points must exist; for example, start A and end B become start B and end A.
        val oldA = startPoint ?: return
        val oldB = endPoint ?: return

        // A half turn about the button's centre over 300 ms, which is purely visual.
        val rotation = RotateAnimation(
            0f, 180f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotation.duration = 300
        btRouteInverse.startAnimation(rotation)

        // The new end is built from the old start before the fields are overwritten.
        val newEnd = GeoPoint(oldA)
        startPoint = oldB
        endPoint = newEnd

        bindPointLabel(tvRouteStart, startPoint)
        bindPointLabel(tvRouteEnd, endPoint)

        // The swapped pair is passed directly, so the request sees the same points the labels
        // show.
        requestRoute(oldB, newEnd)
    }

    /**
     * If both points carry a "name" attribute, route_from_to is formatted with them, for example
     * from "Home" to "Park". Otherwise the database derives a unique name from default_route_name.
     */
    private fun buildRouteName(): String {
        val startName = startPoint?.getStringAttribute("name")
        val endName = endPoint?.getStringAttribute("name")
        return if (startName == null || endName == null) {
            RouteDatabase.getInstance(requireContext())
                .uniqueRouteName(getString(R.string.default_route_name))
        } else {
            getString(R.string.route_from_to, startName, endName)
        }
    }

    private fun showLocationSearch(point: GeoPoint2?) {
        try {
            val fragment = SearchResultsFragment()
            // Added under a tag that dismissPanels later removes. The point argument is not passed
            // to the search fragment.
            parentFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_container,
                    fragment,
                    "frag_spec_loc_by_name"
                )
                .commit()
        } catch (e: Exception) {
            // Failures are only logged and the plan screen stays as it was.
            Logger.logException(e)
        }
    }

    /**
     * Label priority: a Waypoint's label, then a non-blank "name" attribute of a GeoPoint, then
     * the formatted coordinate. A null point leaves the text unchanged.
     */
    private fun bindPointLabel(view: TextView, point: GeoPoint2?) {
        if (point != null) {
            var labelBound = true
            if (point is Waypoint) {
                view.text = point.name
            } else if (point is GeoPoint) {
                val name = point.getStringAttribute("name")
                // A blank name such as three spaces counts as no name.
                if (name != null && !name.isBlank()) {
                    view.text = name
                } else {
                    labelBound = false
                }
            } else {
                labelBound = false
            }
            if (!labelBound) {
                view.text = cProv.formatCoordinate(point)
            }
        }
    }

    /**
     * Without a tracking service binder, the route is not handed over, but the fragment still
     * marks itself started and removes itself.
     */
    private fun startGuidedNavigation() {
        val route = pendingRoute
        if (route != null) {
            val binder = mapActivity.trackingService
            if (binder != null) {
                binder.startNavRoute(route)
            }
            routeStarted = true
            // Removing itself triggers onDestroyView, where routeStarted keeps the overlay.
            mapActivity.supportFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    private fun saveRouteAndStart() {
        // Only the first route of the current result is saved, and nothing happens if there is no
        // result.
        val routeMutable = viewModel.routeResult?.getRoutes()?.firstOrNull()
        if (routeMutable != null) {
            // The name is set before the insert, so the stored row carries it.
            routeMutable.info.setName(buildRouteName())
            val dbUtil = RouteDatabase.getInstance(requireContext())
            // The insert runs on the IO dispatcher and the rest resumes on Main. This scope is not
            // tied to the fragment's lifecycle, so the activity is re-read afterwards.
            CoroutineScope(Dispatchers.Main).launch {
                val createdRouteId = withContext(Dispatchers.IO) {
                    dbUtil.insertRoute(routeMutable.info, routeMutable)
                }

                activity?.let { activity ->
                    if (activity is BaseMapActivity) {
                        val binder = activity.trackingService
                        // The fragment removes itself only when tracking resumes for the new id,
                        // and otherwise the screen stays open.
                        if (binder != null && TrackingHelper.resumeTrackingById(
                                requireActivity(),
                                binder,
                                createdRouteId
                            )
                        ) {
                            activity.addRouteIds(longArrayOf(createdRouteId))
                            mapActivity.supportFragmentManager.beginTransaction().remove(this@RoutePlanFragment).commit()
                        }
                    }
                }
            }
        }
    }

    /**
     * The section is marked collapsed whether or not a fragment was found; the return value
     * reports only the removal.
     */
    fun closeInstructions(): Boolean {
        val removed = removeFragment("frag_instr")
        expandableInstructionsTitleView.isExpanded = false
        return removed
    }

    private fun onMapButtonClick() {
        // Nothing happens if the activity has no gesture handler.
        val handler = (activity as BaseMapActivity).gestureHandler
        handler?.dismissRouteCalc()
    }

    fun onMapTouch(x: Float, y: Float): Boolean {
        // Always reports the touch as not handled.
        return false
    }

    fun dismissPanels(): Boolean {
        // Because of short-circuiting, each call closes at most one panel: with both the
        // instructions and the search open, the first call closes only the instructions and a
        // second call closes the search.
        return closeInstructions() || removeFragment("frag_spec_loc_by_name")
    }

    companion object

    private fun startNavigation() {
        val ctx = requireContext()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The preference defaults to false, so if it was never set the route is saved and tracked
        // instead of being guided.
        val isNavMode = prefs.getBoolean("cb_nav_guided_navigation", false)
        if (isNavMode) {
            startGuidedNavigation()
        } else {
            saveRouteAndStart()
        }
    }
}
