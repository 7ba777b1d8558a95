/*
 * Displays a bottom sheet with one route's name, description, activity, date, length and legend
 * line style, loaded from RouteDatabase by the id passed in the "routeId" argument. onCreateView
 * binds the views and buttons, then calls loadRouteInfo. loadRouteInfo reads the route on the IO
 * dispatcher and fills the views back on the main thread. The routeId field is set only after that
 * load succeeds, so the details, rename, export and start-tracking actions do nothing until then.
 * The fragment registers with RouteDatabase and the default SharedPreferences in onCreate and
 * unregisters in onDestroy; it reloads on route export events and restyles the legend when the
 * route color or line width preference changes.
 */
package app.featureinfo

import sheets.BottomSheetFragment
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.miberen.mapapp.R
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.PrefDefaults
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingHelper
import com.miberen.mapapp.R.id as ViewIds
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView

import app.dialogs.EnterNameDialog
import app.dialogs.ExportFormatDialog
import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.DialogHelper
import app.geo.setStringOrHide

import waypoints.RouteDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows details for a route
 */
class RouteDetailsFragment : BottomSheetFragment<Long>(), ExportListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var routeMan: RouteDatabase
    private lateinit var dateUtils: DateFormatHelper
    /**
     * Stays -1 until loadRouteInfo finishes; the button handlers treat -1 as no route loaded.
     */
    private var routeId = -1L
    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvExtra: TextView
    private lateinit var btStartRoute: Button
    private val distanceFormatter = DistanceFormatter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        routeMan = RouteDatabase.getInstance(ctx)
        // Registers for export callbacks such as onExportStarted; removed again in onDestroy.
        routeMan.addListener(this)
        dateUtils = DateFormatHelper(ctx)

        // Paired with the unregister in onDestroy; it is what lets the legend follow style
        // preference changes.
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragRouteDetails, container, false)

        containerPeek = v.findViewById(ViewIds.containerPeek)
        // Posted so it runs after the first layout pass, when containerPeek has a height and
        // getPeekHeight can return the larger value; context is checked because the fragment may
        // be detached by then.
        containerPeek.post {
            context?.let {
                getBottomSheetBehavior()?.peekHeight = getPeekHeight(it)
            }
        }

        mapLegendView = v.findViewById(ViewIds.mapLegend)
        mapLegendView.setType(MapLegendView.Type.LINE)

        tvName = v.findViewById(ViewIds.tvName)
        tvDesc = v.findViewById(ViewIds.tvDesc)
        tvActivity = v.findViewById(ViewIds.tvActivity)
        tvDate = v.findViewById(ViewIds.tvDate)
        tvDistance = v.findViewById(ViewIds.tvDistance)
        tvExtra = v.findViewById(ViewIds.tvExtra)

        btStartRoute = v.findViewById(ViewIds.btStartRoute)
        btStartRoute.setOnClickListener { startRouteTracking() }

        val btDetails = v.findViewById<Button>(ViewIds.btDetails)
        btDetails.setOnClickListener {
            // Opens the full details screen for just this route, passing a one-element id array.
            if (routeId != -1L) {
                val i = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
                i.putExtra("routeIds", longArrayOf(routeId))
                startActivity(i)
            }
        }

        val btRename = v.findViewById<Button>(ViewIds.btRename)
        btRename.setOnClickListener {
            if (routeId == -1L) return@setOnClickListener
            val d = EnterNameDialog()
            val args = Bundle()
            args.putLong("_id", routeId)
            d.arguments = args
            DialogHelper.showDialog(activity, d)
        }

        val butExport = v.findViewById<Button>(ViewIds.btExport)
        butExport.setOnClickListener {
            if (routeId == -1L) return@setOnClickListener
            val d = ExportFormatDialog()
            val args = Bundle()
            // Hands the export format dialog a type code and a one-element id array holding the
            // loaded route.
            args.putInt("dbItemType", 3)
            args.putLongArray("dbItemIDs", longArrayOf(routeId))
            d.arguments = args
            DialogHelper.showDialog(activity, d)
        }

        val butStyles = v.findViewById<Button>(ViewIds.btStyles)
        // Unlike the other actions, this one runs even before a route is loaded and passes the
        // current field value as is.
        butStyles.setOnClickListener {
            val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
            intent.putExtra("routeId", routeId)
            startActivity(intent)
        }

        val butShowOnMap = v.findViewById<Button>(ViewIds.btShowOnMap)
        butShowOnMap.setOnClickListener {
            // Treats the host as a TileMapActivity; the route is added to the route overlay if one
            // exists, then the map is redrawn and the sheet dismissed.
            val activity = this@RouteDetailsFragment.activity as TileMapActivity
            activity.getOverlayManager()?.getRouteOverlayOrNull()?.let {
                it.addRoute(longArrayOf(routeId))
            }
            activity.mapView.invalidate()
            dismissSheet()
        }

        // This local shadows the routeId field, which loadRouteInfo updates only once the route
        // has been read; a null arguments bundle gives -1.
        val routeId = arguments?.getLong("routeId") ?: -1L
        loadRouteInfo(requireContext(), routeId)
        return v
    }

    private fun startRouteTracking() {
        // Does nothing without a loaded route; otherwise it resumes tracking through the
        // activity's tracking service when the host is a TileMapActivity and the service is
        // present, and collapses the sheet in either case.
        routeId.takeIf { it != -1L }?.let {
            val activity = requireActivity()
            if (activity is TileMapActivity) {
                activity.trackingService?.let { tbinder ->
                    TrackingHelper.resumeTrackingById(activity, tbinder, it)
                }
            }
            collapseSheet()
        }
    }

    override fun onExportStarted(type: ExportListener.ExportType, ids: LongArray) {
        // Reloads the shown info only when a route export includes the displayed route and the
        // fragment is still attached.
        if (type == ExportListener.ExportType.ROUTE && isAdded) {
            getContext()?.let { ctx ->
                if (ids.contains(routeId)) {
                    loadRouteInfo(ctx, routeId)
                }
            }
        }
    }

    /**
     * Load the route info for the provided route id.
     */
    fun loadRouteInfo(ctx: Context, routeId: Long) {
        // Each call starts a new coroutine on the main dispatcher; the database read runs on IO,
        // and if it returns null nothing in the sheet changes.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                routeMan.getRouteInfo(routeId)
            }?.let { routeInfo ->
                // get the route's stroke color and set it for the map legend
                val overlayManager = (activity as? TileMapActivity ?: return@let).getOverlayManager()
                // The return@let above leaves this whole block when the host isn't a
                // TileMapActivity, so the text views are then not filled either.
                overlayManager?.getRouteOverlayOrNull()?.let { overlay ->
                    mapLegendView.setLineColor(overlay.getRouteColor(routeId))
                    mapLegendView.invalidate()
                }

                tvName.text = routeInfo.name
                // The optional fields go through setStringOrHide, while the name and date are set
                // directly.
                tvDesc.setStringOrHide(routeInfo.description)
                tvActivity.setStringOrHide(routeInfo.activity)
                tvDate.text = dateUtils.formatDate(routeInfo.time)

                // The stored length is converted with the shared DistanceFormatter and formatted
                // using the context passed to this call.
                routeInfo.length.let { d ->
                    tvDistance.text = DistanceUnits.convert(d, distanceFormatter).format(ctx)
                }

                getTrackingService()?.let {
                    // Hides the start button only when stateFlags equals exactly 32 or 1024; no
                    // other value makes it visible again here.
                    if (it.stateFlags == 32 || it.stateFlags == 1024) {
                        btStartRoute.visibility = View.GONE
                    }
                }

                // Qualified to write the field rather than the parameter; it is set last, so the
                // button handlers only see an id whose info has been loaded.
                this@RouteDetailsFragment.routeId = routeId

                // Called after the views are filled, so it sees the loaded content.
                updatePeek()
            }
        }
    }

    /**
     * A cancelled export needs no change to the sheet.
     */
    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {
    }

    override fun getPeekHeight(ctx: Context): Int {
        // Before layout, containerPeek.height is 0, so a fixed default is used; after layout, a
        // 120 px container plus a 16 px extra dimension would give 136 px.
        return if (containerPeek.isLaidOut) {
            resources.getDimensionPixelSize(R.dimen.peekHeightExtra) + containerPeek.height
        } else {
            resources.getDimensionPixelSize(R.dimen.peekHeightDefault)
        }
    }

    override fun onDestroy() {
        // Undoes the addListener call from onCreate.
        routeMan.removeListener(this)

        // Context may already be null here, and then unregistering is skipped.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }

        super.onDestroy()
    }

    /**
     * Called when a shared preference is changed, added, or removed.
     *
     * @param sharedPreferences The [SharedPreferences] that received
     * the change.
     * @param key The key of the preference that was changed, added, or
     * removed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        key ?: return
        sharedPreferences ?: return
        // Reads the new color with the legend's current color as the fallback, so a removed key
        // leaves the legend unchanged.
        if (key == "pref_route_style_color") {
            mapLegendView.setLineColor(sharedPreferences.getInt(key, mapLegendView.getLineColor()))
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            // The width comes from PrefDefaults computing it from the preferences rather than from
            // this key's raw value; postInvalidate schedules the redraw.
            mapLegendView.setLineWidth(PrefDefaults.getRouteLineWidth(requireContext(), sharedPreferences))
            mapLegendView.postInvalidate()
        }

    }

    companion object {
        /**
         * Same key that onCreateView reads from the arguments.
         */
        const val ARG_ROUTE_ID = "routeId"
    }
}
