/*
 * Shows one stored route: its name, description, length, point count, start and end coordinates,
 * estimated travel times at three speeds the user can edit, a map preview and an elevation
 * profile, and it can replay a walk along the path. Data flows from the "routeIds" argument into
 * loadRouteDetails, which reads the route and its points on the IO dispatcher, fills the views and
 * hands the elevation data to setElevationData. Only after that does the walk toggle button
 * appear; loadWalkElevation then builds a DistanceTrackPath once and adds map and chart markers.
 * After that, the seekbar and a main-thread Handler loop move the shared walkPoint and keep the
 * marker, seekbar and chart in step. Speeds are held in m/s and saved to the activity's
 * preferences; the dialogs that edit them report back through request codes 2 to 4.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.BaseLabelView
import com.miberen.mapapp.ui.MultiplyButton
import waypoints.RouteDatabase
import app.dialogs.AlertDialogFragment
import app.dialogs.CoordinateFormatsDialogFragment
import app.dialogs.EnterMultiTextDialog
import app.dialogs.NameInputDialogFragment
import model.BoundingBox
import model.ElevationDataSet
import model.GeoPoint
import model.RouteInfo
import overlay.PositionOverlay
import util.CoordinateHolder
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.DistanceTrackPath
import app.geo.Logger
import app.geo.MathUtils
import app.geo.DistanceUnits
import app.geo.NetworkChecker
import app.geo.TrackingState
import app.geo.UndoHintHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashMap

/**
 * Serves as its own click listener for the tappable label rows, its own name-input and multi-text
 * dialog listener, and the listener for taps on the embedded map preview.
 */
class RouteWalkFragment : Fragment(), View.OnClickListener, NameInputDialogFragment.NameInputListener,
    EnterMultiTextDialog.EnterMultiTextListener, TileMapPreviewFragment.MapPreviewListener {
    companion object

    private lateinit var root: View
    /**
     * Travel-time estimator that updateEtLabel calls with the route length, a speed and
     * speedInterpolator to get each ET duration.
     */
    private val speedCurve = TimeEstimator()
    private lateinit var dateUtils: DateFormatHelper
    private lateinit var coordProvider: CoordFormat

    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var mapContainer: View
    /**
     * Null until loadWalkElevation adds the walk marker to the map preview, so every walk update
     * checks it before moving the marker.
     */
    private var mapController: PositionOverlay.MapOverlayController? = null

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStartCoord: TextView
    private lateinit var tvEndCoord: TextView
    private lateinit var tvET0Label: TextView
    private lateinit var tvET0: TextView
    private lateinit var tvET1Label: TextView
    private lateinit var tvET1: TextView
    private lateinit var tvET2Label: TextView
    private lateinit var tvET2: TextView

    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevGainLoss: TextView
    private lateinit var elevContainer: View

    /**
     * The speeds are kept in m/s: km/h × 10 / 36 is km/h ÷ 3.6, so 5 km/h gives 1.39 m/s.
     */
    private var speed0 = 5f * 10f / 36f // 5 km/h
    private var speed1 = 15f * 10f / 36f // 15 km/h
    private var speed2 = 30f * 10f / 36f // 30 km/h

    private lateinit var elevProfileFlipper: ViewFlipper
    private lateinit var elevationView: ElevationProfileView

    private lateinit var tvXYScale: TextView

    private lateinit var seekbarWalk: SeekBar
    private lateinit var btPlayWalk: ImageButton
    /**
     * Together with walkStopped this decides the play button state and whether onPlayToggle starts
     * or pauses the Handler loop.
     */
    private var playing = false
    private lateinit var btSpeedMultiply: MultiplyButton
    private lateinit var walkContainer: View
    private lateinit var btCollapseExpandWalk: ImageButton
    /**
     * Created on the first play press and then reused, so the message loop always runs on the main
     * looper through this one instance.
     */
    private var walkHandler: Handler? = null
    /**
     * Current replay distance along the path, in the same unit as DistanceTrackPath.getTotalLength
     * and the seekbar progress.
     */
    private var walkDistance = 0.0
    /**
     * Set by a seekbar drag, a pause or collapsing the panel; the Handler checks it on each tick
     * and stops the loop when it is true.
     */
    private var walkStopped = false
    private lateinit var tvWalkDist: TextView
    private var walkModel: DistanceTrackPath? = null
    /**
     * One mutable position that getPointAtDistance overwrites in place; the map marker, the label
     * and the chart marker all read from it.
     */
    private val walkPoint = TrackingState()
    /**
     * Turns true once the walk path and its markers exist, so later toggles only expand or
     * collapse the panel and do not rebuild anything.
     */
    private var mapReady = false

    private var walkExpanded: Boolean = false
    /**
     * Created again in each onResume and unbound in onPause; openRouteView gets the service
     * through it.
     */
    private var locationTracker: ServiceBinder? = null

    private var route: RouteInfo? = null
    private var elevationData: ElevationDataSet? = null

    private lateinit var routeManager: RouteDatabase

    private var prefs: SharedPreferences? = null

    /**
     * Maps each tappable row (the parent of a label) to its action code: 0 name, 1 description, 2
     * to 4 the three ET speed labels.
     */
    private val tagMap = HashMap<View, Int>()

    /**
     * Sets up the helpers and the route database, then reconciles the three speeds with the
     * activity's private preferences before any view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val ctx = requireContext()
        dateUtils = DateFormatHelper(ctx)
        coordProvider = CoordFormatProvider.createFromDefaultPrefs(ctx)
        routeManager = RouteDatabase.getInstance(ctx)

        val prefs = activity?.getPreferences(Context.MODE_PRIVATE)
        if (prefs != null) {
            if (prefs.getBoolean("inited", false)) {
                val editor = prefs.edit()
                editor.putFloat("speed0", speed0)
                editor.putFloat("speed1", speed1)
                editor.putFloat("speed2", speed2)
                editor.putBoolean("inited", true)
                editor.apply()
            } else {
                speed0 = prefs.getFloat("speed0", speed0)
                speed1 = prefs.getFloat("speed1", speed1)
                speed2 = prefs.getFloat("speed2", speed2)
            }
        }
        // Kept for saveSpeedPref, which dereferences it with !!, so saving an edited speed depends
        // on the activity preferences obtained here.
        this.prefs = prefs
    }

    /**
     * Item ids are used as action codes in onOptionsItemSelected; onPrepareOptionsMenu looks up id
     * 4 to show or hide the elevation download.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, 1, 0, R.string.resIdOpenRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, R.string.resIdExportRoutes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 3, 0, R.string.resIdExportRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 4, 0, R.string.resIdLoadElevation).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 9, 0, R.string.confirmActionTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * Binds all views, configures the child map preview, wires the walk controls and seekbar, then
     * starts loading the route when exactly one id was passed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.resIdRouteDetailsLayout, container, false)

        root = v.findViewById(R.id.root)

        tvName = v.findViewById(R.id.tv_name)
        registerClickableLabel(tvName, 0)
        tvDesc = v.findViewById(R.id.tv_desc)
        registerClickableLabel(tvDesc, 1)
        tvDist = v.findViewById(R.id.tv_dist)
        tvPoints = v.findViewById(R.id.tv_points)
        tvStartCoord = v.findViewById(R.id.tv_start_coord)
        tvEndCoord = v.findViewById(R.id.tv_end_coord)
        tvET0Label = v.findViewById(R.id.tv_et0_label)
        registerClickableLabel(tvET0Label, 2)
        tvET0 = v.findViewById(R.id.tv_et0)
        tvET1Label = v.findViewById(R.id.tv_et1_label)
        registerClickableLabel(tvET1Label, 3)
        tvET1 = v.findViewById(R.id.tv_et1)
        tvET2Label = v.findViewById(R.id.tv_et2_label)
        registerClickableLabel(tvET2Label, 4)
        tvET2 = v.findViewById(R.id.tv_et2)

        tvElevGainLoss = v.findViewById(R.id.tv_elev_gain_loss)
        tvAltMinMax = v.findViewById(R.id.tv_alt_min_max)
        tvAltDataSource = v.findViewById(R.id.tv_alt_data_source)
        elevProfileFlipper = v.findViewById(R.id.viewflipper_elev_profile)
        elevationView = v.findViewById(R.id.elev_view)
        elevContainer = v.findViewById(R.id.elev_container)
        tvXYScale = v.findViewById(R.id.tv_xy_scale)

        val ctx = requireContext()

        mapContainer = v.findViewById(R.id.map_container)
        // The cast requires the layout to hold a TileMapPreviewFragment under this id; if it does
        // not, the view cannot be created.
        val tempMapPreviewFrag = childFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        mapPreviewFrag = tempMapPreviewFrag
        // When createMapConfig gives null, the map is not initialised, but the preview listener is
        // still set below.
        tempMapPreviewFrag.createMapConfig(ctx)?.let { mp ->
            mp.setZoomable(true)
            mp.setPannable(true)
            mp.setShowScale(true)
            tempMapPreviewFrag.initMap(ctx, mp)
        }
        tempMapPreviewFrag.setMapPreviewListener(this)

        v.findViewById<Button>(R.id.bt_load_elev).setOnClickListener { loadElevationProfile() }

        tvWalkDist = v.findViewById(R.id.tv_walk_dist)

        btCollapseExpandWalk = v.findViewById(R.id.bt_collapse_expand_walk)
        // Stays hidden until setElevationData has data, because the walk replay needs a loaded
        // route to build its path.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener { loadWalkElevation() }

        btPlayWalk = v.findViewById(R.id.bt_play_walk)
        // Starts selected, the same state updatePlayButtonState produces while playing is false.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener { onPlayToggle() }

        btSpeedMultiply = v.findViewById(R.id.bt_speed_multiply)
        // This factor scales the per-tick distance in the Handler: a factor of 4 gives 4 × 0.24 =
        // 0.96 per 20 ms tick.
        btSpeedMultiply.setMultiplyFactor(4)

        walkContainer = v.findViewById(R.id.walk_container)
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else View.GONE

        seekbarWalk = v.findViewById(R.id.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Only drags by the user move the walk; setSeekProgress changes progress with fromUser
            // false, so the Handler's own updates do not come back through here.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val context = context
                if (fromUser && context != null) {
                    // Marks the walk as stopped so a running Handler loop ends on its next tick;
                    // the position then follows the drag instead.
                    walkStopped = true
                    updatePlayButtonState()

                    // The progress value is used directly as a distance along the path, because
                    // loadWalkElevation sets the seekbar max to the path's total length.
                    val distance = progress.toLong()
                    walkModel?.getPointAtDistance(distance.toDouble(), walkPoint)

                    val distStr = DistanceUnits.formatDistance(distance.toDouble()).format(context)
                    tvWalkDist.text = distStr
                    mapController?.also { mc ->
                        mc.getPosition().set(walkPoint.getPoint())
                        updateWalkDistanceText(walkPoint, distStr)
                        // The map is re-centred only in auto-centre mode or when the marker has
                        // left the visible area, so a map the user has panned keeps its view.
                        if (mc.isAutoCenter() || !mc.isOnScreen()) {
                            mapPreviewFrag.getMapView().setMapCenter(mc.getPosition())
                        }
                    }
                    mapPreviewFrag.refreshMap()

                    updateSpeedDisplay(distance.toFloat(), walkPoint)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

        // Only an array with exactly one id loads anything; an absent key or several ids leave
        // routeId at 0 and the views unfilled.
        val bundle = arguments
        if (bundle != null && bundle.containsKey("routeIds")) {
            bundle.getLongArray("routeIds")?.also {
                if (it.size == 1) {
                    routeId = it[0]
                    loadRouteDetails(routeId)
                }
            }
        }

        return v
    }

    /**
     * Registers the label's parent as the click target, so a tap anywhere on the row counts, and
     * stores the action code for onClick.
     */
    private fun registerClickableLabel(tv: TextView, what: Int) {
        val p = tv.parent as View
        p.tag = tv
        p.setOnClickListener(this)
        tagMap[p] = what
    }

    /**
     * Views not in tagMap get -1 and fall through both branches, so they do nothing.
     */
    override fun onClick(v: View) {
        val what = tagMap[v] ?: -1

        if (what == 0 || what == 1) {
            // Needs route to be loaded already; code 1 (description) passes 1 as the last argument
            // and code 0 (name) passes 0.
            RouteDialogs.showRouteActionDialog(this, route!!, what, if (what == 1) 1 else 0)
        } else if (what == 2 || what == 3 || what == 4) {
            // The 1.0f default is always replaced, since this branch is only entered for codes 2,
            // 3 and 4.
            var speed = 1.0f
            when (what) {
                2 -> speed = speed0
                3 -> speed = speed1
                4 -> speed = speed2
            }
            val sDialog = NameInputDialogFragment()
            var b = Bundle()
            b.putString("name.hint", getString(R.string.resIdSpeedHint))
            b.putString("name.sug", DistanceUnits.formatSpeed(speed).getValue())
            sDialog.arguments = b
            // The action code becomes the request code, so onNameEntered learns which of the three
            // speeds was edited.
            sDialog.setTargetFragment(this, what)
            DialogHelper.showDialog(this, sDialog)
        }
    }

    /**
     * Item 4 shows only when a route is loaded, the device is online and the current elevation
     * data did not come from source type 2 (the downloaded altitudes).
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val miGetElev = menu.findItem(4)
        if (miGetElev != null) {
            var visible = route != null && NetworkChecker.isOnline(requireContext())

            val data = elevationData
            if (visible && data != null && data.getSourceType() == 2) {
                visible = false
            }
            miGetElev.isVisible = visible
        }
    }

    /**
     * Downloads altitudes for the displayed points on the IO dispatcher, writes them back to the
     * route, and shows the new profile or a toast with the error.
     */
    private fun loadElevationProfile() {
        if (route == null) return

        CoroutineScope(Dispatchers.Main).launch {
            // Child 0 of the flipper is shown while the fetch runs; setElevationData later
            // switches to child 1.
            elevProfileFlipper.displayedChild = 0

            var logEx: Exception? = null

            val result = withContext(Dispatchers.IO) {
                var dataSet: ElevationDataSet? = null
                try {
                    // Prefers the contour points when there are any, so the altitudes match the
                    // points the profile and map actually show.
                    val pts = if (!selectedPoints.isNullOrEmpty()) selectedPoints else routePoints
                    if (!pts.isNullOrEmpty()) {
                        val ctx = context
                        if (ctx != null) {
                            GeoServiceClient.fillAltitudes(ctx, pts)

                            // store the fetched altitudes with the route points
                            routeManager.replaceRoutePoints(route, pts, 2)
                            dataSet = ElevationDataSet().load(pts)
                        }
                    }
                } catch (e: Exception) {
                    // The exception is kept outside the IO block so the main-thread code after it
                    // can show its message.
                    logEx = e
                    Logger.logException(e)
                }
                dataSet
            }

            val ex = logEx
            if (result != null) {
                // Tagging the data as source 2 and then invalidating the menu makes
                // onPrepareOptionsMenu hide the download item.
                result.setSourceType(2)
                setElevationData(result)
                activity?.invalidateOptionsMenu()

            } else if (ex != null) {
                Toast.makeText(context, ex.localizedMessage ?: ex.message, Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Checks the speed the user typed in km/h; on an invalid value it sets an error on the field
     * and returns false, and it returns true only after the value is accepted.
     */
    override fun onNameEntered(requestCode: Int, dlg: EditText, enteredName: String): Boolean {
        if (enteredName.isBlank()) {
            dlg.error = getString(R.string.resIdValueRequired)
            return false
        }
        var entered: Float
        try {
            // Parses the field's current text; zero and negative values are rejected, and a
            // non-number shows the parser's message.
            entered = dlg.text.toString().toFloat()
            if (entered <= 0f) {
                dlg.error = getString(R.string.invalidValue)
                return false
            }
        } catch (nfe: NumberFormatException) {
            dlg.error = nfe.localizedMessage
            return false
        }

        // Converts km/h to m/s as for the defaults: entering 6 gives 6 × 10 / 36 ≈ 1.667 m/s.
        entered = entered * 10f / 36f

        // An unchanged speed skips both the label refresh and the preference write.
        when (requestCode) {
            2 -> if (entered != speed0) {
                speed0 = entered
                updateEtLabel(tvET0Label, tvET0)
                saveSpeedPref("speed0", entered)
            }

            3 -> if (entered != speed1) {
                speed1 = entered
                updateEtLabel(tvET1Label, tvET1)
                saveSpeedPref("speed1", entered)
            }

            4 -> if (entered != speed2) {
                speed2 = entered
                updateEtLabel(tvET2Label, tvET2)
                saveSpeedPref("speed2", entered)
            }
        }
        return true
    }

    /**
     * Request codes 0 and 1 come from the name and description dialog; both update the route row
     * and then read it back, so the views show what was stored.
     */
    override fun onTextsEntered(requestCode: Int, values: Array<String>, extra: Bundle) {
        if (requestCode == 0 || requestCode == 1) {
            CoroutineScope(Dispatchers.Main).launch {
                val r = withContext(Dispatchers.IO) {
                    val cv = ContentValues()
                    cv.put("name", values[0])
                    cv.put("desc", values[1])
                    routeManager.updateRoute(routeId, cv)
                    routeManager.getRouteInfo(routeId)
                }

                if (r != null) {
                    route = r
                    tvName.text = r.getName()
                    val tvParent = tvDesc.parent as View
                    val desc = r.getDescription()
                    // A blank description collapses its row and a non-blank one expands it, in the
                    // same way as setOptionalText when the route first loads.
                    if (desc != null && !desc.isBlank()) {
                        tvDesc.text = r.getDescription()
                        UndoHintHelper.expand(context, tvParent)
                    } else {
                        UndoHintHelper.collapse(context, tvParent)
                    }

                    Toast.makeText(activity, R.string.resIdRouteUpdated, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Each route action does nothing while route is null, but still returns true, so the menu
     * event is consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                route?.also { openRouteView(it.id) }
                return true
            }

            2 -> {
                route?.also { RouteDialogs.exportRoutes(requireActivity(), it.id) }
                return true
            }

            3 -> {
                route?.also { RouteDialogs.exportRoute(requireActivity(), it.id) }
                return true
            }

            4 -> {
                loadElevationProfile()
                return true
            }

            5 -> {
                Toast.makeText(
                    context,
                    DistanceUnits.formatDistance(CoordinateHolder.getTotalDistance(routePoints))
                        .format(requireContext()),
                    Toast.LENGTH_LONG
                ).show()
                return true
            }

            6 -> {
                val tvParent = tvDesc.parent as View
                if (tvParent.visibility == View.VISIBLE) {
                    UndoHintHelper.collapse(context, tvParent)
                } else {
                    UndoHintHelper.expand(context, tvParent)
                }
                return true
            }

            7 -> {
                // Without a loaded route, -1 is passed as the route id.
                openRouteInMaps(route?.id ?: -1)
                return true
            }

            // Opens a confirmation dialog whose arguments carry action 9, the same id as the menu
            // item.
            9 -> {
                val cd = AlertDialogFragment()
                val cdArgs = Bundle()
                cdArgs.putString("title", getString(R.string.confirmActionTitle))
                cdArgs.putString("msg", getString(R.string.resIdConfirmMessage))
                cdArgs.putString("bt.pos.txt", getString(R.string.confirmActionTitle))
                cdArgs.putInt("action", 9)
                cd.arguments = cdArgs
                DialogHelper.showDialog(this, cd)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the whole parent row, so a label and its value disappear together.
     */
    private fun hideParentView(tv: TextView) {
        val link = tv.parent as View
        link.visibility = View.GONE
    }

    private fun setOptionalText(tv: TextView, text: String?) {
        if (text != null && !text.isBlank()) {
            tv.text = text
        } else {
            hideParentView(tv)
        }
    }

    /**
     * Truncates toward zero, for example 123.96 becomes progress 123.
     */
    private fun setSeekProgress(distance: Double) {
        seekbarWalk.progress = distance.toInt()
    }

    private fun showGpointDialog(gp: GeoPoint) {
        val frag = CoordinateFormatsDialogFragment()
        val bundle = Bundle()
        bundle.putParcelable("gpoint", gp)
        frag.arguments = bundle
        DialogHelper.showDialog(this, frag)
    }

    /**
     * Works only while the service is bound; if resumeTrackingById succeeds, the map activity
     * opens with this route and the current activity finishes.
     */
    private fun openRouteView(routeId: Long) {
        locationTracker?.getService()?.also { service ->
            if (TrackActions.resumeTrackingById(requireActivity(), service, routeId)) {
                val intent = Intent(
                    context,
                    ServiceLocator.getInstance(context).mapActivityClass
                )
                intent.action = Intent.ACTION_VIEW
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
                intent.putExtra("routeIds", longArrayOf(routeId))

                startActivity(intent)

                activity?.finish()
            }
        }
    }

    /**
     * Passed to every estimate call in updateEtLabel together with speedCurve.
     */
    private val speedInterpolator = RouteSummary()

    /**
     * Finds the speed by which label view it receives, writes "ET " plus the formatted speed as
     * the label and the estimated duration as the value; it needs route to be set.
     */
    private fun updateEtLabel(labelView: TextView, etView: TextView) {
        val ctx = context ?: return
        val speed = when (labelView) {
            tvET0Label -> speed0
            tvET1Label -> speed1
            tvET2Label -> speed2
            else -> 1f
        }

        val planned = speedCurve.estimate(route!!.getLength().toFloat(), speed, 0f, speedInterpolator)
        labelView.text = CoordStringFormatter.format("ET ", DistanceUnits.formatSpeed(speed).format(ctx))
        etView.text = DistanceUnits.formatDuration(planned.getDuration())
    }

    /**
     * Builds a geo URI from the first stored point, for example "geo:47.5,8.2", and does nothing
     * when the route has no first point.
     */
    private fun openRouteInMaps(rid: Long) {
        this.routeManager.getFirstPoint(rid)?.also { point ->
            val geoUri = "geo:${point.getLatitude()},${point.getLongitude()}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)))
        }
    }

    private fun saveSpeedPref(key: String, speed: Float) {
        val editor = this.prefs!!.edit()
        editor.putFloat(key, speed)
        editor.apply()
    }

    /**
     * A confirmed tap on the map preview opens the full map activity for the current routeId
     * without closing this screen.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val intent = Intent(
            activity, ServiceLocator.getInstance(context)
                .mapActivityClass
        )
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
        return true
    }


    /**
     * Runs on the main thread and alternates: route row on IO, header views, points and bounding
     * box on IO, map and coordinates, then the elevation set on IO.
     */
    private fun loadRouteDetails(routeId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            route = withContext(Dispatchers.IO) {
                routeManager.getRouteInfo(routeId)
            }
            // A missing route or a detached fragment ends the load quietly and leaves the views as
            // they are.
            val r = route ?: return@launch

            val c = context ?: return@launch

            val name = r.getName()
            activity?.also { it.title = CoordStringFormatter.format(getString(R.string.route), " \"", name, "\"") }
            tvName.text = name
            setOptionalText(tvDesc, r.getDescription())

            val sb = StringBuilder()
            // Gives the stored point count, or "count / contour size" such as "120 / 40" when
            // contour points are already loaded.
            sb.append(r.getPointCount().toString())
            if (selectedPoints != null) {
                sb.append(" / ").append(selectedPoints?.size.toString())
            }
            tvPoints.text = sb.toString()

            tvDist.text = DistanceUnits.formatDistance(r.getLength()).format(c)

            refreshEtLabels()

            // Besides the bounding box, this block fills routePoints and, for routes with
            // geometry, selectedPoints, which the rest of the screen reads later.
            val bbox = withContext(Dispatchers.IO) {
                val points = routeManager.getRoutePoints(routeId)
                routePoints = points
                if (r.hasGeometry()) {
                    selectedPoints = routeManager.getContour(routeId)
                }
                if (points != null) BoundingBox.fromPoints(points) else BoundingBox.empty()
            }

            val pts = routePoints ?: return@launch
            // The map shows the contour when there is one, while the bounding box always comes
            // from the full point list.
            val spts = selectedPoints ?: pts

            mapPreviewFrag.showPoints(bbox, spts)
            UndoHintHelper.fadeIn(mapContainer)

            val start = pts.firstOrNull()
            if (start != null) {
                tvStartCoord.text = coordProvider.formatCoordinate(start)
                tvStartCoord.setOnClickListener { showGpointDialog(start) }
            } else {
                hideParentView(tvStartCoord)
            }

            val end = pts.lastOrNull()
            if (end != null) {
                tvEndCoord.text = coordProvider.formatCoordinate(end)
                tvEndCoord.setOnClickListener { showGpointDialog(end) }
            } else {
                hideParentView(tvEndCoord)
            }

            val usePts = selectedPoints ?: pts
            // With no points to plot, child 2 of the flipper (no profile) is shown and the
            // elevation step is skipped.
            if (usePts.isEmpty()) {
                elevProfileFlipper.displayedChild = 2
                return@launch
            }

            val elevDataSet = withContext(Dispatchers.IO) {
                ElevationDataSet().load(usePts).apply {
                    // Keeps the altitude source stored with the route, so the menu check in
                    // onPrepareOptionsMenu matches the data shown.
                    setSourceType(r.getAltitudeSourceType())
                }
            }

            if (elevDataSet.hasAltitudes()) {
                setElevationData(elevDataSet)
            } else {
                elevProfileFlipper.displayedChild = 2
            }
        }
        activity?.invalidateOptionsMenu()
    }


    /**
     * Stores the data set, fills the min/max and gain/loss texts, hands it to the chart, shows the
     * source, and then enables the walk toggle and refreshes the ET labels.
     */
    private fun setElevationData(pts: ElevationDataSet) {
        elevationData = pts

        CoordStringFormatter.also { csf ->
            tvAltMinMax.text = csf.format(
                DistanceUnits.formatAltitude(pts.getMinAltitude()),
                " / ",
                DistanceUnits.formatAltitude(pts.getMaxAltitude())
            )

            tvElevGainLoss.text = csf.format(
                DistanceUnits.formatAltitude(pts.getAltitudeGain()),
                " / ",
                DistanceUnits.formatAltitude(pts.getAltitudeLoss())
            )
        }

        // The chart reports when it has loaded; the scale text is set only when the loaded set has
        // altitudes.
        elevationView.setDataSet(pts, object : ElevationDataSet.ElevationDataSetCallback {
            override fun onError() {
            }

            override fun onLoaded(elevationDataSet: ElevationDataSet) {
                if (elevationDataSet.hasAltitudes()) {
                    tvXYScale.text = elevationView.xyScaleString
                }
            }
        })

        tvAltDataSource.text = "${getString(R.string.resIdAltDataSource)}: ${pts.getSourceName(requireContext())}"
        tvAltDataSource.visibility = View.VISIBLE

        // Child 1 is the profile view; child 0 is the loading state and child 2 the no-data state.
        elevProfileFlipper.displayedChild = 1
        UndoHintHelper.fadeIn(elevContainer)

        btCollapseExpandWalk.visibility = View.VISIBLE

        refreshEtLabels()
    }


    /**
     * A new binder is created on each resume and released in onPause, so the service is only used
     * while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        val ctx = requireContext()
        locationTracker = ServiceBinder(ctx)
    }

    override fun onPause() {
        super.onPause()
        locationTracker?.unbind()
    }

    /**
     * Selected means not running: either playback is off or a stop is pending.
     */
    private fun updatePlayButtonState() {
        btPlayWalk.isSelected = !playing || walkStopped
    }

    /**
     * Flips the panel; collapsing stops the walk, while expanding zooms to the layer's default
     * zoom (12 if there is no layer) and centres on the marker.
     */
    private fun togglePanel() {
        walkExpanded = !walkExpanded
        updatePlayButtonState()

        btCollapseExpandWalk.isSelected = walkExpanded
        if (!walkExpanded) {
            walkStopped = true
            UndoHintHelper.collapse(this.activity, walkContainer)
        } else {
            UndoHintHelper.expand(this.activity, walkContainer)

            val atm = mapPreviewFrag.getMapView()
            val mapLayer = atm.getTiledMapLayer()
            atm.setZoomLevel(mapLayer?.getDefaultZoom() ?: 12)
            mapController?.also { mc -> atm.setMapCenter(mc.getPosition()) }
        }

        mapController?.setActive(walkExpanded)
        mapPreviewFrag.refreshMap()
        // The chart marker is shown only while the panel is open, in the same way as the map
        // marker through setActive.
        elevationChart?.isActive = walkExpanded
    }

    /**
     * Moves the elevation chart marker to the given distance with a value and text taken from
     * walkPoint, then redraws the chart; it does nothing before the marker exists.
     */
    private fun updateSpeedDisplay(distance: Float, walkPoint: TrackingState) {
        val ctx = context ?: return
        val elevPath = elevationChart ?: return

        elevPath.update(
            distance,
            walkPoint.getLongitude().toFloat(),
            DistanceUnits.formatAltitude(walkPoint.getLongitude()).format(ctx)
        )
        elevationView.invalidate()
    }

    /**
     * Sets the map marker's label to the distance text, with an altitude line added once walkPoint
     * reports it is ready.
     */
    private fun updateWalkDistanceText(walkPoint: TrackingState, distStr: String) {
        val mapController = this.mapController ?: return
        val sb = StringBuilder(distStr)
        if (walkPoint.isReady()) {
            sb.append("\n")
                .append(getString(R.string.altitude))
                .append(": ")
                .append(DistanceUnits.formatAltitude(walkPoint.getLongitude()))
        }
        mapController.setLabel(sb.toString())
    }

    /**
     * Marker on the elevation chart, created once in loadWalkElevation and only when the route has
     * altitudes.
     */
    private var elevationChart: BaseLabelView? = null

    /**
     * Starts or resumes the replay from the seekbar position, or pauses it; a pending stop
     * (walkStopped) also counts as a request to start.
     */
    private fun onPlayToggle() {
        playing = !playing
        if (playing || walkStopped) {
            root.keepScreenOn = true
            // Resuming from the seekbar means a drag made while paused decides where playback
            // continues.
            walkDistance = seekbarWalk.progress.toDouble()
            if (walkHandler == null) {
                // Each tick places walkPoint at walkDistance, updates the text, marker, seekbar
                // and chart, advances by the step, and then either schedules the next tick or
                // stops.
                walkHandler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        val ctx = context ?: return
                        // The step depends only on the multiply factor: a factor of 4 gives 0.96
                        // per tick.
                        val walkingSpeed = btSpeedMultiply.getMultiplyFactor() * 0.24
                        val pathCursor = walkModel ?: return
                        pathCursor.getPointAtDistance(walkDistance, walkPoint)

                        val distStr = DistanceUnits.formatDistance(walkDistance).format(ctx)
                        tvWalkDist.text = distStr
                        pathCursor.getPointAtDistance(walkDistance, walkPoint)
                        mapController?.also { mc ->
                            mc.getPosition().set(walkPoint.getPoint())
                            updateWalkDistanceText(walkPoint, distStr)
                            setSeekProgress(walkDistance)
                            mapPreviewFrag.getMapView().also { mp ->
                                mp.setMapCenter(mc.getPosition())
                                mp.redraw()
                            }
                        }
                        updateSpeedDisplay(walkDistance.toFloat(), walkPoint)

                        walkDistance += walkingSpeed

                        // Clears any queued tick, marks playback as off and lets the screen turn
                        // off again.
                        fun stopAndReset() {
                            removeMessages(0)
                            playing = false
                            updatePlayButtonState()
                            root.keepScreenOn = false
                        }

                        if (walkStopped) {
                            stopAndReset()
                        } else {
                            // Past the end, the distance is clamped to the whole part of the total
                            // length, for example 1234.7 becomes 1234.0, and the walk stops there.
                            if (walkDistance > pathCursor.getTotalLength()) {
                                walkDistance = pathCursor.getTotalLength().toLong().toDouble()
                                setSeekProgress(walkDistance)
                                stopAndReset()
                            } else {
                                // About 20 ms between ticks, so at factor 4 the walk advances
                                // roughly 0.96 × 50 = 48 units per second, not counting the time
                                // each tick takes.
                                walkHandler?.sendEmptyMessageDelayed(0, 20L)
                            }
                        }
                    }
                }
            }
            // Cleared before the first message so the first tick does not stop at once.
            walkStopped = false
            walkHandler?.sendEmptyMessage(0)
        } else {
            // Pausing removes queued ticks and marks the walk stopped, so a tick already running
            // also ends instead of scheduling another.
            walkStopped = true
            walkHandler?.removeMessages(0)
        }
        updatePlayButtonState()
    }

    /**
     * The first time the panel opens, this builds the walk path and markers; every later call only
     * toggles the panel.
     */
    private fun loadWalkElevation() {
        val r = route ?: return
        if (!walkExpanded && !mapReady) {
            CoroutineScope(Dispatchers.Main).launch {
                val trackPath = withContext(Dispatchers.IO) {
                    val pts = selectedPoints ?: routePoints
                    if (pts != null) {
                        // Placing the position at distance 0 means the markers below start at the
                        // first point.
                        DistanceTrackPath(pts).apply { getPointAtDistance(0.0, walkPoint) }
                    } else {
                        null
                    }
                }
                walkModel = trackPath

                if (trackPath != null) {
                    val ctx = context
                    if (ctx != null) {
                        // The chart marker and linear interpolation are added only when the route
                        // has altitudes; otherwise only the map marker is used.
                        if (r.hasAltitudes()) {
                            trackPath.interpolator = DistanceTrackPath.LinearInterpolator()
                            if (elevationChart == null) {
                                elevationChart = elevationView.addMarker(ctx, 0f, walkPoint.getLongitude().toFloat())
                            } else {
                                elevationChart!!.isActive = true
                            }
                        }

                        mapController = mapPreviewFrag.addMarker(ctx, walkPoint.getPoint()).also { it.setAutoCenter(true) }
                        updateWalkDistanceText(walkPoint, dateUtils.formatTimestamp(walkPoint.getTimestamp()))

                        tvWalkDist.text = DistanceUnits.formatDistance(0.0).format(ctx)

                        // The seekbar range equals the truncated path length, so one progress step
                        // equals one unit of distance.
                        seekbarWalk.max = trackPath.getTotalLength().toInt()

                        mapReady = true

                        // scroll the map into view
                        (root as? ScrollView)?.also { sv ->
                            val rootLoc = IntArray(2)
                            root.getLocationOnScreen(rootLoc)

                            val scrollY = rootLoc[1]
                            mapContainer.getLocationInWindow(rootLoc)
                            val dy = rootLoc[1] - scrollY
                            if (dy > 0) {
                                sv.smoothScrollBy(0, dy)
                            }
                        }
                    }
                    // Runs whenever a path was built, even if the context was gone and no markers
                    // were added.
                    togglePanel()
                }
            }
        } else {
            togglePanel()
        }
    }


    /**
     * Called after the route loads and again after elevation data is set, and each call needs
     * route to be loaded.
     */
    private fun refreshEtLabels() {
        updateEtLabel(tvET0Label, tvET0)
        updateEtLabel(tvET1Label, tvET1)
        updateEtLabel(tvET2Label, tvET2)
    }

    /**
     * All points of the route, filled in loadRouteDetails and used for bounds, the start and end
     * coordinates and the distance toast.
     */
    private var routePoints: ArrayList<GeoPoint>? = null

    /**
     * Contour points for routes with geometry; when set, they take the place of routePoints for
     * the map, the profile, the altitude download and the walk.
     */
    private var selectedPoints: ArrayList<GeoPoint>? = null

    /**
     * Stays 0 unless exactly one id arrives in the arguments; the name and description update and
     * the map intent use it.
     */
    private var routeId: Long = 0
}
