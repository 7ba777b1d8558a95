package modes

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import app.dialogs.ExpandableListDialogFragment
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.LocationProvider
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import helpers.toGeoPoint
import model.GeoPoint
import model.Waypoint
import waypoints.WaypointRepository

/**
 * Waypoint navigation on the map: measures from a position (the last fix at start, then a tapped
 * point, the location dot, a touched or picked waypoint) to the target waypoints. The action mode
 * shows the distance to the first target and the trip through all targets in their order, each in
 * its own units (chosen with actions 4565 and 4566), and starts going to the first target.
 */
class WaypointController(
    private val activity: BaseMapActivity,
    wpId: Long,
    wpIds: LongArray? = null
) : ActionMode.Callback {

    /** A distance format offered by the units choosers. */
    class FormatItem(val format: DistanceFormatter.Format) : ExpandableListDialogFragment.ListItem() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(format.ordinal)
        }

        companion object CREATOR : Parcelable.Creator<FormatItem> {
            override fun createFromParcel(p: Parcel) = FormatItem(DistanceFormatter.Format.values()[p.readInt()])

            override fun newArray(size: Int): Array<FormatItem?> = arrayOfNulls(size)
        }
    }

    var isActive = false
        private set

    private val repo = WaypointRepository.getInstance(activity)
    private val distanceCalc = GeoDistance()
    private val targets = ArrayList<Waypoint>()
    private var position: GeoPoint? = null
    private var distanceUnits: DistanceUnits.Preset? = null
    private var tripUnits: DistanceUnits.Preset? = null
    private var actionMode: ActionMode? = null

    init {
        if (wpId != -1L) repo.getWaypoint(wpId)?.let { targets.add(it) }
        wpIds?.let { ids -> repo.getWaypointsByIds(ids)?.let { targets.addAll(it) } }
    }

    fun start() {
        position = LocationProvider.getLastLocation(activity)?.toGeoPoint()
        isActive = true
        actionMode = activity.startSupportActionMode(this)
        refreshDisplay()
    }

    fun stop() {
        isActive = false
        actionMode?.finish()
        actionMode = null
    }

    fun selectWaypoint(id: Long) {
        targets.clear()
        repo.getWaypoint(id)?.let { targets.add(it) }
        refreshDisplay()
    }

    fun selectWaypoints(ids: LongArray) {
        targets.clear()
        repo.getWaypointsByIds(ids)?.let { targets.addAll(it) }
        refreshDisplay()
    }

    /** Measures from gp from now on; with center the map moves there. */
    fun setPosition(gp: GeoPoint, center: Boolean = true) {
        position = gp
        if (center) activity.mapView.moveMap(gp.latitude, gp.longitude)
        refreshDisplay()
    }

    /** A tap on the map sets the position there. */
    fun handleTap(x: Float, y: Float): Boolean {
        val gp = activity.mapView.screenToWorld(x, y, GeoPoint()) ?: return false
        setPosition(gp, false)
        return true
    }

    /** A long press sets the position there and centres the map on it. */
    fun handleLongPress(event: MotionEvent): Boolean {
        val gp = activity.mapView.screenToWorld(event.x, event.y, GeoPoint()) ?: return false
        setPosition(gp)
        return true
    }

    /** Other touches are left to the map (pan and zoom). */
    fun handleTouch(@Suppress("UNUSED_PARAMETER") event: MotionEvent): Boolean = false

    /** Two texts entered for the controller: latitude and longitude of the position; other texts are ignored. */
    fun handleTexts(lat: String, lon: String) {
        val la = lat.trim().toDoubleOrNull() ?: return
        val lo = lon.trim().toDoubleOrNull() ?: return
        setPosition(GeoPoint(la, lo))
    }

    fun setDistanceUnits(units: DistanceUnits.Preset?) {
        distanceUnits = units
    }

    fun setTripUnits(units: DistanceUnits.Preset?) {
        tripUnits = units
    }

    /** Title: distance to the first target. Subtitle: the trip through all targets. */
    fun refreshDisplay() {
        val mode = actionMode ?: return
        val from = position
        val first = targets.firstOrNull()
        if (from == null || first == null) {
            mode.title = first?.name ?: activity.getString(R.string.go_to)
            mode.subtitle = null
            return
        }
        val toFirst = distanceCalc.distanceBetweenPoints(from, first.geoPoint)
        var trip = toFirst
        for (i in 1 until targets.size) {
            trip += distanceCalc.distanceBetweenPoints(targets[i - 1].geoPoint, targets[i].geoPoint)
        }
        mode.title = "${first.name}: ${DistanceUnits.convert(toFirst, distanceUnits, null).format(activity)}"
        mode.subtitle = DistanceUnits.convert(trip, tripUnits, null).format(activity)
    }

    private fun chooseUnits(action: Int) {
        val formats = DistanceFormatter.Format.values()
        val groups = ExpandableListDialogFragment.GroupData()
        groups.addGroup(
            activity.getString(R.string.units),
            ArrayList(formats.map { it.name }),
            ArrayList<ExpandableListDialogFragment.ListItem>(formats.map { FormatItem(it) })
        )
        DialogHelper.showDialog(activity, ExpandableListDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean("multislct", false)
                putParcelable("groups", groups)
                putInt("action", action)
            }
        })
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(0, MENU_GOTO, 0, R.string.go_to)
        menu.add(0, MENU_DISTANCE_UNITS, 1, R.string.distance_units)
        menu.add(0, MENU_TRIP_UNITS, 2, R.string.trip_units)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(MENU_GOTO)?.isEnabled = targets.isNotEmpty()
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_GOTO -> targets.firstOrNull()?.let { wp ->
                activity.trackingService?.startGotoTarget(wp.latitude, wp.longitude, wp.name, wp.id)
                stop()
            }
            MENU_DISTANCE_UNITS -> chooseUnits(4565)
            MENU_TRIP_UNITS -> chooseUnits(4566)
            else -> return false
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        isActive = false
    }

    companion object {
        private const val MENU_GOTO = 1
        private const val MENU_DISTANCE_UNITS = 2
        private const val MENU_TRIP_UNITS = 3
    }
}
