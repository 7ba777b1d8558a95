/*
 * Shows a configurable panel of tracking fields, where each integer field id is bound to a view
 * and filled from a tracking service binder. On construction it reads the coordinate preferences,
 * builds the list of selectable ids and loads the field order from the per-config preferences. It
 * then binds ids to views through rebuildViews and styles each view. updateAll copies the binder
 * state into fields through loadTrackingState and then writes every bound or registered view
 * through updateViewValue. replaceFieldType, reloadFields and applyConfig change the id-to-view
 * mapping, and saveFieldOrder stores the order as a semicolon list.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.BaseCompassView
import com.miberen.mapapp.views.BaseLabelView
import com.miberen.mapapp.views.BaseValueView
import com.miberen.mapapp.views.CourseView
import com.miberen.mapapp.views.SpeedGaugeView
import model.LocationUpdate
import app.geo.BitUtils
import app.geo.CoordConverter
import app.geo.CoordTuple
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.MgrsFormatter
import app.geo.SunTimes
import app.geo.UnitLabels
import app.geo.toErrorMessage
import waypoints.RouteDatabase
import java.util.Collections
import kotlin.math.roundToInt
import com.miberen.mapapp.R.string as StringIds

/**
 * Panel to show tracking information.
 */
class TrackInfoPanel(
    ctx: Context,
    inflater: LayoutInflater,
    config: PanelConfig,
    listener: View.OnClickListener? = null
) : View.OnCreateContextMenuListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Label lookup for the field types.
     */
    companion object FieldLabels {

        /**
         * Keeps the input order and pairs each id with its label from getLabel. Sorting is left to
         * the caller, as in addGroup.
         */
        private fun buildLabelList(context: Context, ids: ArrayList<Int>): ArrayList<LabeledField> {
            val len = ids.size
            val result = ArrayList<LabeledField>()
            for (idx in 0 until len) {
                val id = ids[idx]
                result.add(LabeledField(getLabel(context, id), id))
            }
            return result
        }

        /**
         * Get the field label for specified field type.
         *
         * @param ctx
         * @param type
         * @return
         */
        fun getLabel(ctx: Context, type: Int): String {
            // Most ids resolve to a string resource. Projection ids go to ProjectionManager, a few
            // ids return fixed English text, and any unlisted id falls back to labelUndefined. For
            // example, 26 yields the distance label followed by the track suffix in parentheses.
            val label: String? = when (type) {
                1 -> ctx.getString(StringIds.labelSpeed)
                2 -> ctx.getString(StringIds.labelAvgSpeed)
                3 -> ctx.getString(StringIds.labelDistance)
                4 -> ctx.getString(StringIds.labelDistanceTrack)
                5 -> ctx.getString(StringIds.labelCourse)
                6 -> ctx.getString(StringIds.labelAltitudeGps)
                7 -> ctx.getString(StringIds.labelAccuracy)
                32 -> ctx.getString(StringIds.labelRouteDistance)
                33 -> ctx.getString(StringIds.labelLocationAge)
                40 -> ctx.getString(StringIds.labelUtm)
                41 -> ctx.getString(StringIds.labelMgrs)
                70 -> ctx.getString(StringIds.labelTime)
                71 -> ctx.getString(StringIds.labelTimeOfFix)
                // These two ids share their label source with the projection ids listed further
                // down, so their text comes from ProjectionManager and not from resources.
                3347, 3348 -> ProjectionManager.getInstance().getLabel(ctx, type)
                8 -> ctx.getString(StringIds.labelAltitude)
                9 -> ctx.getString(StringIds.labelElevation)
                10 -> ctx.getString(StringIds.labelTrackTime)
                12 -> ctx.getString(R.string.labelRoute)
                // Builds "<distance> (<track suffix>)" from two resources. Branch 24 builds its
                // label the same way from the climb label.
                26 -> ctx.getString(StringIds.labelDistance) + " (" + ctx.getString(
                    StringIds.labelTrackSuffix
                ) + ")"
                28 -> ctx.getString(StringIds.labelElevationShort)
                2193, 2263, 3006, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    ProjectionManager.getInstance().getLabel(ctx, type)
                14 -> ctx.getString(StringIds.labelDistToDest)
                15 -> ctx.getString(StringIds.labelCourseToDest)
                16 -> ctx.getString(StringIds.labelTripTime)
                18 -> ctx.getString(StringIds.labelHeading)
                19 -> ctx.getString(R.string.labelDirection)
                20 -> ctx.getString(StringIds.labelExtra)
                21 -> ctx.getString(StringIds.labelAcceleration)
                22 -> ctx.getString(StringIds.labelGraph)
                23 -> ctx.getString(StringIds.labelCoordinates)
                24 -> ctx.getString(StringIds.labelClimb) + " (" + ctx.getString(
                    StringIds.labelTrackSuffix
                ) + ")"
                50 -> ctx.getString(R.string.labelSunrise)
                51 -> ctx.getString(R.string.labelSunset)
                52 -> ctx.getString(StringIds.labelSunTimes)
                55 -> ctx.getString(StringIds.labelEstimate)
                56 -> "ETA"
                57 -> "ETR"
                58 -> ctx.getString(StringIds.labelMovingTime)
                60 -> "Watts"
                61 -> "Calories"
                62 -> "GPS Status"
                63 -> "#Sat"
                64 -> ctx.getString(StringIds.labelChart)
                else -> ctx.getString(R.string.labelUndefined)
            }
            // The result is declared nullable, so the !! turns a null label from any branch into a
            // NullPointerException instead of returning it.
            return label!!
        }
    }

    /**
     * Pairs a display label with its field id, so that a list sorted by label can still report
     * which id was picked.
     */
    class LabeledField(val label: String, val id: Int)

    /**
     * String.compareTo orders by UTF-16 code units, so uppercase labels sort before lowercase ones
     * and the ordering ignores locale.
     */
    private class LabelComparator : Comparator<LabeledField> {
        override fun compare(lt1: LabeledField, lt2: LabeledField): Int {
            return lt1.label.compareTo(lt2.label)
        }
    }

    /**
     * Replaced only by applyConfig. Its views list is edited in place by replaceView and
     * rebuildViews, so it always mirrors the views that are attached.
     */
    var config: PanelConfig
        private set

    /**
     * Stays null until setService is called. While it is null, loadTrackingState keeps the old
     * snapshot and sendServiceCommand returns without doing anything.
     */
    private var trackingService: TrackingService.TrackingBinder? = null

    private val appContext: Context

    /**
     * Created once from the first available location by ensureLocationInfo and kept after that.
     * Later location changes do not recreate it.
     */
    private var locationInfo: SunTimes? = null

    /**
     * Raw state flags from the binder. loadTrackingState tests them for destination and route
     * bits, and updateCourseView applies an orientation only when they are non-zero.
     */
    private var gpsFlags: Int = 0

    /**
     * These fields hold a snapshot of binder values copied by loadTrackingState. updateValue reads
     * each one under a fixed id: for example, bearing is shown by id 21 through formatAcceleration
     * and descent by id 26 through formatSpeed.
     */
    private var speed = 0f
    private var speedValue = 0f
    private var distanceValue = 0.0
    private var elevation = 0f
    private var orientation: LocationUpdate? = null
    private var totalDistance = 0f
    private var climb = 0f
    private var descent = 0f
    private var bearing = 0f
    private var lastLocation: Location? = null

    /**
     * Holds the location drawn by the last updateAll, which compares the current fix against it.
     * Setting lastLatitude to NaN forces the next comparison to differ, because NaN never equals
     * any value.
     */
    private var lastLongitude = 0.0
    private var lastLatitude = 0.0
    /**
     * Set true only when a location exists and differs from the last drawn one. Ids 7, 8, 23, 40,
     * 41 and the projection ids skip their update while it is false, so they keep showing the
     * previous text.
     */
    private var hasLocation = false
    /**
     * Copied from timeTrackMillis. The value -1 makes field 10 show "--".
     */
    private var startTime = 0L
    private var routeDuration = 0L
    private var hasDestination = false
    /** A route is loaded in the service. */
    private var hasRoute = false
    /**
     * These destination values are refreshed only while the destination flag is set. Otherwise
     * they keep whatever the last destination tick wrote.
     */
    private var destDistance = 0f
    private var distanceToDest: DistanceFormatter? = null
    private var courseToDest = 0f
    private var routeName: String? = null
    private var averageSpeed = 0f
    private var elevationScale = 0f
    /**
     * -1 means that no route id has been read yet. updateElevationView loads nothing while routeId
     * is -1.
     */
    private var routeId = -1L

    private var watts = 0f

    private var calories = 0f

    /** GPS provider status (0=out of service, 1=unavailable, 2=available). */
    private var gpsStatus = 0

    private var satCount = 0

    private var routeInfo: RouteSummary? = null

    /** The last routeId for which the route graph was loaded (avoids reloading the whole route each tick). */
    private var lastRouteId = -1L

    /**
     * Reused for every UTM conversion together with coordBuffer, so updateCoordDetail writes into
     * shared state on each call.
     */
    private val coordConverter = CoordConverter()

    /**
     * The separator is set to a space in init, before any MGRS text is formatted.
     */
    private val mgrsFormatter = MgrsFormatter()

    /**
     * Holds extra views registered from outside through registerViewId. updateAll refreshes them
     * by their stored id alongside the panel's own views, and registration and removal lock on
     * this map.
     */
    private val viewIds = HashMap<View, Int>()

    /** Per-view distance unit settings. */
    private val unitsByView = HashMap<View, DistanceFormatter>()

    /**
     * Gives the expected view class, the span and new instances per field id. Whenever the class
     * does not match, this decides whether an existing view can be reused or has to be replaced.
     */
    val viewFactory: ViewFactory = ViewFactory(inflater)

    // Reusable buffer for the UTM conversion.
    private val coordBuffer = CoordTuple()

    /** All the field types that are available in this panel. */
    private val allFieldIds: ArrayList<Int>

    /** Field types whose value can be reset from the context menu. */
    private val resettableIds = listOf(2, 3, 4)

    /**
     * Read-only, but it is a live view, so ids appended to allFieldIds later also appear here.
     */
    val availableIds: Collection<Int>
        get() = Collections.unmodifiableCollection(allFieldIds)

    /** The field types that are displayed in this panel. Can be only a subset of [allFieldIds]. */
    private val fieldIds = ArrayList<Int>()

    /**
     * Set by replaceFieldType and reloadFields and cleared by applyConfig and saveFieldOrder.
     * saveFieldOrder writes nothing while it is false.
     */
    private var fieldsDirty = false

    /**
     * These defaults apply only until init reads the stored preferences. onSharedPreferenceChanged
     * overwrites them afterwards.
     */
    private var coordFormatPref = "pref_def_coords_latlon"
    private var coordRefPref = "epsg:4326"

    /**
     * Built by updateCoordUnit when field 23 is styled. refreshCoordViews does nothing while it is
     * still null.
     */
    private var coordFormatter: CoordFormat? = null

    /** Maps field id → current instantiated view for that field. */
    private var viewsByType = LinkedHashMap<Int, View>()

    /**
     * A named group of selectable fields.
     */
    class FieldGroup(val name: String, val tmFields: ArrayList<LabeledField>)

    /**
     * Cached result of getFieldGroups. fieldGroupsActiveOnly tells whether the cached copy is the
     * filtered one.
     */
    private var fieldGroups: ArrayList<FieldGroup>? = null

    /** True when [fieldGroups] holds the list filtered by the shown fields. */
    private var fieldGroupsActiveOnly = false

    private var motionIds: ArrayList<Int>? = null
    private var coordIds: ArrayList<Int>? = null
    private var speedIds: ArrayList<Int>? = null
    private var timeIds: ArrayList<Int>? = null

    /**
     * ProjectionManager.getInstance() runs only on first access through formatter.
     */
    private val formatterLazy = lazy { ProjectionManager.getInstance() }
    private val formatter: ProjectionManager get() = formatterLazy.value
    /**
     * Filled per projection id by updateUnitLabel and read by updateFormattedValue. An id without
     * an entry is shown as "--".
     */
    private val formatterCache = HashMap<Int, CoordFormat>()
    private val clickListener: View.OnClickListener? = listener

    init {
        this.config = config

        // Only the application context is kept. The ctx argument itself is used only during
        // construction, for preferences and the extra ids.
        appContext = ctx.applicationContext

        mgrsFormatter.separator = " "

        // Both coordinate preferences are read before any view is styled, because styling field 23
        // builds its formatter from them. After that, this panel listens for changes to them.
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        coordFormatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: coordFormatPref
        coordRefPref = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: coordRefPref
        prefs.registerOnSharedPreferenceChangeListener(this)

        // The base set of selectable ids. The field groups and the replace dialog offer only ids
        // that appear here.
        allFieldIds = arrayListOf(
            1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26,
            12, 14, 15, 16, 32, 19, 18, 50, 51, 52, 71
        )

        // Extra ids are appended after the base ids without a duplicate check, so an id already in
        // the list would appear twice.
        val extraIds: Array<Int>? = MapAppSpecificsLoader.getInstance(ctx).extraFieldIds()
        if (extraIds != null && extraIds.isNotEmpty()) {
            for (value in extraIds) {
                allFieldIds.add(value)
            }
        }

        // Uses the stored "tm_fields" order when that key exists and config.defaultFields
        // otherwise.
        fieldIds.clear()
        fieldIds.addAll(loadFieldOrder(this.config))

        // Views are bound first so that viewsByType is filled before each view is styled and gets
        // its click listener.
        rebuildViews(this.config.views, fieldIds)
        for (viewId in viewsByType.keys) {
            val view = viewsByType[viewId]
            if (view != null) {
                updateView(view, viewId)
                bindClickListener(view)
            } else {
                // Logged only. The id stays in the map and is skipped here.
                Logger.debug("No view found for type $viewId !!!")
            }
        }
    }

    /**
     * Update the unit label of the `labelView` with the unit for the `type`.
     *
     * @param labelView
     * @param type
     */
    private fun updateUnitLabel(labelView: BaseLabelView, type: Int) {
        // Prepares the transform and caches a decimal formatter for this id, then builds the unit
        // text. With units "m" and code "25832" the text is "m/epsg:25832". Without a code string
        // it falls back to the datum name, giving for example "m/<datum>".
        formatter.preloadTransform(type)

        if (!formatterCache.containsKey(type)) {
            formatterCache[type] = CoordFormatProvider.DecimalFormatter(appContext, type)
        }

        val sb = StringBuilder()
        val units = formatter.getUnitsFor(type)
        if (units != null) {
            sb.append(units)
        }
        val epsgCode = formatter.toCodeString(type)
        if (epsgCode != null) {
            // The slash is added only when units are present, so a label without units reads
            // "epsg:<code>" without a leading slash.
            if (sb.isNotEmpty()) sb.append("/")
            sb.append("epsg:").append(epsgCode)
        } else {
            val datum = formatter.getDatumNameForCode(type)
            if (datum != null) {
                if (sb.isNotEmpty()) sb.append("/")
                sb.append(datum)
            }
        }

        labelView.unitView?.text = sb.toString()
    }

    /**
     * Uses the last known location from LocationProvider. Callers ignore the return value and read
     * locationInfo afterwards.
     */
    private fun initLocationInfo(): SunTimes? {
        val loc = LocationProvider.lastKnownLocation(appContext)
        return loc?.let { ensureLocationInfo(it) }
    }

    /**
     * Does nothing once locationInfo exists or when loc is null. Sun times are therefore computed
     * for the first location seen and never for later ones.
     */
    private fun ensureLocationInfo(loc: Location?): SunTimes? {
        if (locationInfo == null && loc != null) {
            locationInfo = SunTimes(loc)
        }
        return locationInfo
    }

    /**
     * Locks on the view while setting labels and styles. The two checks in the else branch are
     * independent, so a view that is both kinds gets its label first and is then styled, and
     * styling starts by clearing the unit text.
     */
    private fun updateView(view: View, type: Int) {
        synchronized(view) {
            when (view) {
                is SpeedGaugeView -> {
                    // A zero distance is formatted only to get the unit label from this view's own
                    // formatter.
                    val units = DistanceUnits.formatDistance(0.0, unitsByView[view])
                    view.setUnitLabel(units.unitLabel(appContext))
                }
                else -> {
                    if (view is BaseValueView) {
                        updateLabelView(view, type)
                    }
                    if (view is BaseLabelView) {
                        applyDefaultStyle(view, type)
                    }
                }
            }
        }
    }

    /** Returns true if the reset option should show for this view. */
    private fun isSelectableField(view: View): Boolean = isIdSupported(getFieldIdForView(view))

    /**
     * If the [BaseLabelView] has a bottom left [TextView], display the provider descr.
     *
     * @param labelView
     * @param loc
     */
    private fun setBottomLeftProvider(labelView: BaseLabelView, loc: Location) {
        // Passes the provider label of the fix to the bottom-left text view.
        setBottomLeftTextViewText(labelView, CM.getProviderLabel(loc.provider))
    }

    /**
     * The default empty text clears the provider shown there before.
     */
    private fun setBottomLeftTextViewText(labelView: BaseLabelView, text: String? = "") {
        val iconView = labelView.bottomLeftIconView
        // Only a TextView in the bottom-left slot gets the text. Any other view type there is left
        // alone.
        if (iconView != null && iconView is TextView) {
            iconView.text = text
        }
    }

    /**
     * Add the [View.OnClickListener] to the `imgBtn` view.
     *
     * @param view
     */
    private fun bindClickListener(view: View) {
        // When a listener is set, every view passed here must contain an ImageButton with id
        // btnExtra. A missing button makes the non-null cast throw.
        if (clickListener != null) {
            val imgBtn = view.findViewById<View>(R.id.btnExtra) as ImageButton
            imgBtn.setOnClickListener(clickListener)
        }
    }

    /**
     * Replace `replaced` with `replacement`.
     *
     * @param replaced
     * @param replacement
     */
    @Synchronized
    private fun replaceView(replaced: View, replacement: View) {
        // The replaced view must be attached to a ViewGroup. The replacement takes over its id,
        // background, index and layout params, gets the click listener, and takes its slot in
        // config.views.
        val parent = replaced.parent as ViewGroup

        val index = parent.indexOfChild(replaced)
        replacement.id = replaced.id

        replacement.background = replaced.background

        // Adding the new view first shifts the old one to index+1, so removing the old view leaves
        // the replacement exactly at index.
        parent.addView(replacement, index, replaced.layoutParams)
        parent.removeView(replaced)

        bindClickListener(replacement)

        // rebuildViews has already swapped its list slot before it calls this method, so the
        // lookup here normally finds -1 and leaves the list unchanged in that path.
        synchronized(config.views) {
            val idx = config.views.indexOf(replaced)
            if (idx != -1) {
                config.views.removeAt(idx)
                config.views.add(idx, replacement)
            }
        }
    }

    /**
     * Returns true if the value of the passed in field id can be reset.
     *
     * @param [fieldId]
     */
    fun isIdSupported(fieldId: Int): Boolean {
        // Only ids 2, 3 and 4 qualify. These are the same ids that sendServiceCommand maps to
        // reset calls.
        return resettableIds.contains(fieldId)
    }

    /**
     * Register a [View] with press option handling...
     *
     * @param view
     * @param fieldId the type ID for the [View]
     */
    fun registerViewId(view: View, fieldId: Int) {
        // Replaces any earlier id for the same view.
        synchronized(viewIds) {
            viewIds[view] = fieldId
        }
    }

    /**
     * Send an action related to the field id of the view.
     *
     * @param view
     */
    private fun sendServiceAction(view: View) {
        // Resolves the view to its field id. A view that is not in viewsByType yields -1, which
        // sendServiceCommand ignores.
        sendServiceCommand(getFieldIdForView(view))
    }

    /**
     * Replace the field type `from` by the field type `to`.
     *
     * @param from
     * @param to
     */
    @Synchronized
    fun replaceFieldType(from: Int, to: Int) {
        // When from is not shown, only the redraw and the dirty mark below take effect. When it is
        // shown, the view is reused if its class matches what to needs, and replaced in the layout
        // otherwise.
        if (from == to) return

        val pos = fieldIds.indexOf(from)
        if (pos != -1) {
            fieldIds[pos] = to
            val usedView = viewsByType.remove(from)
            if (usedView == null) {
                Logger.debug("the used view was null !!!")
            } else {
                // Comparing exact classes means that a subclass of the expected view class still
                // triggers a replacement.
                val vc = viewFactory.getViewClass(to)
                if (usedView.javaClass == vc) {
                    viewsByType[to] = usedView
                    updateView(usedView, to)
                } else {
                    val newView = viewFactory.createView(appContext, to)
                    replaceView(usedView, newView)
                    viewsByType[to] = newView
                    updateView(newView, to)
                }
            }
        }
        // The restyled view lost its value; the next updateAll redraws the location fields even
        // when the fix has not moved.
        lastLatitude = Double.NaN
        // Runs a full refresh so that the restyled view gets a value right away instead of waiting
        // for the next tick.
        updateAll()

        // The changed order is written only when saveFieldOrder is called later.
        fieldsDirty = true
    }

    /**
     * Ids 2, 3 and 4 each map to a different flag for resetByFlags, and any other id is ignored. A
     * RemoteException is logged and not rethrown.
     */
    fun sendServiceCommand(fieldId: Int) {
        val ts = trackingService ?: return
        try {
            when (fieldId) {
                2 -> ts.resetByFlags(2)
                3 -> ts.resetByFlags(4)
                4 -> ts.resetByFlags(1)
            }
        } catch (e: RemoteException) {
            Logger.error(e)
        }
    }

    /**
     * Fetch the field ID of this view.
     *
     * @param v
     * @return
     */
    fun getFieldIdForView(v: View): Int {
        // Scans viewsByType linearly with equals. Views that are only registered in viewIds are
        // not found here and yield -1.
        for ((valueId, view) in viewsByType) {
            if (view == v) {
                return valueId
            }
        }
        return -1
    }

    /**
     * Reload the fields from the current config.
     */
    @Synchronized
    fun reloadFields() {
        // Applies the defaults only when there are some and when there are at least as many as
        // views. For example, 6 views with 4 defaults leave the panel unchanged and the dirty flag
        // clear.
        val views = config.views
        val defFields = config.defaultFields
        if (defFields.isNotEmpty() && defFields.size >= views.size) {
            fieldIds.clear()
            fieldIds.addAll(defFields)

            // Binds min(views, ids) pairs, so surplus default ids stay in fieldIds without a view.
            rebuildViews(views, defFields)

            for ((valueId, view) in viewsByType) {
                updateView(view, valueId)
            }
            // The restyled views lost their units and values; the next updateAll redraws the
            // location fields (7, 8, ...) even when the fix has not moved.
            lastLatitude = Double.NaN

            fieldsDirty = true
        }
    }

    /**
     * Returns the field list.
     *
     * @return
     */
    private fun loadFieldOrder(config: PanelConfig): ArrayList<Int> {
        // Reads the preferences named by config.prefsKey. A missing key returns
        // config.defaultFields itself, which callers copy with addAll.
        val prefs = getPrefs(config)

        val definedIds = prefs.getString("tm_fields", null) ?: return config.defaultFields
        return parseFieldList(definedIds)
    }

    /**
     * Parse the semicolon-separated list of field IDs from [idsStr].
     *
     * @param idsStr the raw preference string (e.g. `"1;2;3"`)
     * @return an ordered list of field IDs
     */
    private fun parseFieldList(idsStr: String?): ArrayList<Int> {
        // A null or empty string gives an empty list.
        val result = ArrayList<Int>()
        if (idsStr != null) {
            // Only a non-empty string is parsed. "1;2;3" gives [1, 2, 3], "1;2;" gives [1,
            // 2] and a lone "5" gives [5]. An empty middle part or a non-number
            // throws NumberFormatException.
            if (idsStr.isNotEmpty()) {
                // Limit 0 keeps every part, and dropLastWhile then strips trailing empty parts.
                val parts = Regex(";").split(idsStr, 0).dropLastWhile { it.isEmpty() }
                val numStrings = parts.toTypedArray()

                numStrings.forEach { numStr ->
                    result.add(Integer.parseInt(numStr))
                }
            }
        }
        return result
    }

    /**
     * Returns the [SharedPreferences] for the [TrackInfoPanel].
     *
     * @param config
     * @return
     */
    private fun getPrefs(config: PanelConfig): SharedPreferences {
        // Each prefsKey has its own private preferences file, so panels with different keys keep
        // separate field orders.
        return appContext.getSharedPreferences(config.prefsKey, Context.MODE_PRIVATE)
    }

    /**
     * Notification that the state of the tracking has changed.
     *
     * @param state
     */
    fun onTrackingChanged(state: Int) {
        // The state argument is ignored, and every change triggers a full refresh.
        updateAll()
    }

    /**
     * Update the [TrackInfoPanel] with the passed in [PanelConfig]'s values.
     *
     * @param config
     */
    @Synchronized
    fun applyConfig(config: PanelConfig) {
        // Fails with IllegalArgumentException unless the new order has exactly as many ids as
        // there are bound views. Ids are then matched by position: old [1,2,3] and new [1,5,3]
        // change only slot 1, swapping id 2 for id 5. Each old id must have a view, or the !!
        // throws.
        val newFieldIds = loadFieldOrder(config)
        val usedViewIds = viewsByType.keys

        require(usedViewIds.size == newFieldIds.size) { "The given configuration does not have the same amount of views (" + usedViewIds.size + " != " + newFieldIds.size + ")!" }

        if (config.prefsKey != this.config.prefsKey) {
            // Runs before this.config is replaced, so the old order is saved under the old key
            // before the new key takes over.
            saveFieldOrder()
        }

        val newIdCount = newFieldIds.size
        val newViewsByType = LinkedHashMap<Int, View>()
        for (i in 0 until newIdCount) {
            val fromId = fieldIds[i]
            val toId = newFieldIds[i]
            // Removing each old id from the old map makes sure a view is moved at most once. The
            // new map is filled in positional order.
            val usedView = viewsByType.remove(fromId)
            if (fromId != toId) {
                val vc = viewFactory.getViewClass(toId)
                if (usedView!!.javaClass == vc) {
                    newViewsByType[toId] = usedView
                    updateView(usedView, toId)
                } else {
                    val newView = viewFactory.createView(appContext, toId)
                    replaceView(usedView, newView)
                    newViewsByType[toId] = newView
                    updateView(newView, toId)
                }
            } else if (usedView != null) {
                newViewsByType[toId] = usedView
            }
        }
        fieldIds.clear()
        fieldIds.addAll(newFieldIds)

        // Swapping the whole map at once keeps the insertion order equal to the new field order.
        viewsByType = newViewsByType

        this.config = config

        // Clearing the flag means that a following saveFieldOrder writes nothing until the next
        // change.
        fieldsDirty = false
    }

    /**
     * Use the passed in [TrackingService.TrackingBinder] and update the [TrackInfoPanel] value(s)
     * from the service.
     *
     * @param service
     */
    fun setService(service: TrackingService.TrackingBinder) {
        // Only stores the binder. Values change on the next updateAll.
        this.trackingService = service
    }

    /**
     * Save the view order in the views of the config under the given prefs name.
     */
    fun saveFieldOrder() {
        // Writes the order in the form parseFieldList reads back: [1,2,3] becomes "1;2;3", with no
        // trailing separator. apply() commits asynchronously.
        if (!fieldsDirty) return

        val sp = getPrefs(config)

        val sb = StringBuilder()
        val lastIdx = fieldIds.size - 1
        fieldIds.forEachIndexed { idx, id ->
            sb.append(id.toString())
            if (idx < lastIdx) sb.append(";")
        }

        val editor = sp.edit()
        editor.putString("tm_fields", sb.toString())
        editor.apply()

        fieldsDirty = false
    }

    /**
     * Unregister from options handling...
     */
    fun unregisterViewId(view: View) {
        // Removes the view from extra updates. Unknown views are ignored.
        synchronized(viewIds) {
            viewIds.remove(view)
        }
    }

    /**
     * The cached list is used only when it is non-null and nothing is excluded. Otherwise the list
     * is rebuilt from the fallback array.
     */
    private fun filterFields(cached: ArrayList<Int>?, fallback: IntArray, excluded: Set<Int>?): ArrayList<Int> {
        return if (cached != null && excluded == null) cached else selectFields(fallback, excluded)
    }

    /**
     * selectFields drops every id missing from allFieldIds, so the projection ids here appear only
     * when the extra ids add them.
     */
    private fun getCoordFields(excluded: Set<Int>?): ArrayList<Int> =
        filterFields(coordIds, intArrayOf(
            23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992
        ), excluded)

    /**
     * Order here is the candidate order, but addGroup sorts each group by label anyway.
     */
    private fun getSpeedFields(excluded: Set<Int>?): ArrayList<Int> =
        filterFields(speedIds, intArrayOf(2, 26, 10, 24), excluded)

    /**
     * Ids 30 and 31 are not in the base allFieldIds, so they are dropped unless the extra ids
     * supply them.
     */
    private fun getTimeFields(excluded: Set<Int>?): ArrayList<Int> =
        filterFields(timeIds, intArrayOf(14, 15, 16, 12, 31, 32, 30), excluded)

    /**
     * Ids 1 and 3 are both in this list and in the speed group's list.
     */
    private fun getMotionFields(excluded: Set<Int>?): ArrayList<Int> =
        filterFields(motionIds, intArrayOf(
            7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52
        ), excluded)

    /**
     * Returns all field ids that are displayed in this [TrackInfoPanel].
     *
     * @return
     */
    val activeIds: Set<Int>
        get() = viewsByType.keys

    /**
     * Grouped field lists for selection in the field dialog.
     *
     * @param ctx
     * @param activeOnly
     * @return
     */
    fun getFieldGroups(ctx: Context, activeOnly: Boolean): ArrayList<FieldGroup> {
        // The cache is reused unless activeOnly is set. An activeOnly call rebuilds and replaces
        // it, and the next call without activeOnly rebuilds the full list.
        if (fieldGroups == null || activeOnly || fieldGroupsActiveOnly) {
            // A fresh list is built on each rebuild, so callers holding an earlier result keep the
            // old copy.
            fieldGroups = ArrayList()
            fieldGroupsActiveOnly = activeOnly

            // The excluded set is the live key set of viewsByType, so fields already shown are
            // left out of every group.
            val excluded = if (activeOnly) activeIds else null

            // Groups with no ids are skipped, so the result can have fewer than four entries.
            addGroup(ctx.getString(StringIds.groupGeneral), getMotionFields(excluded))
            addGroup(ctx.getString(StringIds.groupTrack), getSpeedFields(excluded))
            addGroup(
                ctx.getString(StringIds.groupRoute) + " / " + ctx.getString(R.string.groupDestination),
                getTimeFields(excluded)
            )
            addGroup(ctx.getString(StringIds.groupCoordinates), getCoordFields(excluded))
        }
        // fieldGroups was assigned above or in an earlier call, so the !! holds.
        return fieldGroups!!
    }

    /**
     * Update all panel values.
     */
    fun updateAll() {
        // The order matters here: load the binder state, decide whether the fix moved, draw every
        // view, and only then record the fix. Recording last means every view in this pass sees
        // the same hasLocation.
        loadTrackingState()
        val loc = lastLocation
        // For example, a fix at the same latitude and longitude as the last drawn one gives false,
        // and the location fields keep their old text.
        hasLocation = loc != null && (loc.latitude != lastLatitude || loc.longitude != lastLongitude)

        for ((valueId, view) in viewsByType) {
            try {
                updateViewValue(valueId, view)
            } catch (e: RemoteException) {
                Logger.error(e)
            }
        }

        // Registered extra views get the same per-id update as the panel's own views.
        if (viewIds.isNotEmpty()) {
            for ((view, valueId) in viewIds) {
                try {
                    updateViewValue(valueId, view)
                } catch (e: RemoteException) {
                    Logger.error(e)
                }
            }
        }

        // Stored only when the fix moved, so an unchanged fix never alters these values.
        if (loc != null && hasLocation) {
            lastLongitude = loc.longitude
            lastLatitude = loc.latitude
        }
    }

    /**
     * When no binder is set, nothing changes. A RemoteException part way through leaves some
     * fields new and some old.
     */
    private fun loadTrackingState() {
        try {
            trackingService?.let { b ->
                gpsFlags = b.stateFlags
                speed = b.currentSpeed
                speedValue = b.averageSpeed
                distanceValue = b.initialMaxSpeed.toDouble()
                descent = b.maxSpeedTrack
                elevation = b.gpsDelta
                orientation = b.values
                totalDistance = b.length
                climb = b.distanceTrack
                bearing = b.acceleration
                lastLocation = b.lastLocation
                startTime = b.timeTrackMillis
                routeDuration = b.getMovingTimeMillis()
                // hasRoute, routeId and elevationScale are read only inside the destination
                // branch. Without a destination they keep their last values.
                hasDestination = BitUtils.hasFlag(gpsFlags, 1536)
                if (hasDestination) {
                    destDistance = b.targetDistance
                    courseToDest = b.targetBearing
                    routeName = b.routeName
                    // Formatted with a null formatter, so this text ignores the per-view distance
                    // units.
                    distanceToDest = DistanceUnits.formatRouteDistance(destDistance, false, null)
                    averageSpeed = b.routeProgress
                    hasRoute = BitUtils.hasFlag(gpsFlags, 1024)
                    if (hasRoute) {
                        routeId = b.routeId
                        elevationScale = b.routeRemaining
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.error(e)
        }
    }

    /**
     * Label views get text through updateValue. Compass containers pass their inner view to the
     * matching updater, bare gauges and course views are updated directly, and any other view is
     * only invalidated.
     */
    protected fun updateViewValue(type: Int, view: View) {
        if (view is BaseLabelView) {
            updateValue(type, view)
        } else if (view is BaseCompassView) {
            val compassView = view.valueView
            if (compassView is CourseView) {
                updateCourseView(compassView)
            } else if (compassView is SpeedGaugeView) {
                updateSpeedView(compassView)
            } else if (compassView is ElevationProfileView) {
                updateElevationView(compassView)
            }

        } else if (view is SpeedGaugeView) {
            updateSpeedView(view)
        } else if (view is CourseView) {
            updateCourseView(view)
        } else {
            view.invalidate()
        }
    }

    /**
     * Each id reads one snapshot field. "--" marks a missing or non-positive value. Ids gated by
     * hasLocation are skipped when the fix has not moved and keep their last text.
     */
    private fun updateValue(type: Int, view: BaseLabelView) {
        when (type) {
            1 -> view.setValue(DistanceUnits.formatSpeed(speed, false, true, unitsByView[view]))
            2 -> {
                // An average of zero or less shows "--" instead of a zero speed.
                if (speedValue > 0f) {
                    view.setValue(DistanceUnits.formatSpeed(speedValue, false, true, unitsByView[view]))
                } else {
                    view.setValue("--")
                }
            }
            // The double snapshot is narrowed to a float and formatted with the speed formatter.
            3 -> view.setValue(DistanceUnits.formatSpeed(distanceValue.toFloat(), false, true, unitsByView[view]))
            4 -> view.setValue(DistanceUnits.formatLength(totalDistance, unitsByView[view]))
            7 -> {
                // When the fix is unchanged nothing is written, and both the value and the
                // provider line stay as they are.
                if (hasLocation) {
                    lastLocation?.let { loc ->
                        view.setValue(DistanceUnits.formatAccuracy(loc.accuracy, unitsByView[view]))
                        setBottomLeftProvider(view, loc)
                    } ?: run {
                        view.setValue("--")
                        setBottomLeftTextViewText(view)
                    }
                }
            }
            8 -> {
                if (hasLocation) {
                    lastLocation?.let { loc ->
                        view.setValue(DistanceUnits.formatAltitude(loc.altitude, unitsByView[view]))
                        setBottomLeftProvider(view, loc)
                    } ?: run {
                        view.setValue("--")
                        setBottomLeftTextViewText(view)
                    }
                }
            }
            // This formatter gets no per-view units, and neither does the formatter for id 28.
            9 -> view.setValue(DistanceUnits.formatElevation(elevation))
            10 -> {
                // -1 means that no track time is available.
                if (startTime != -1L) {
                    view.setValue(DistanceUnits.formatDuration(startTime, unitsByView[view]))
                } else {
                    view.setValue("--")
                }
            }
            12 -> {
                val v: String = routeName ?: "--"
                view.setValue(v)
            }
            14 -> {
                val dtd = distanceToDest
                if (dtd != null) {
                    view.setValue(dtd)
                } else {
                    view.setValue("--")
                }
            }
            // A degree bearing is written as a plain string formatted with the context. Other unit
            // types pass the formatter itself to the view.
            15 -> DistanceUnits.formatBearing(courseToDest, unitsByView[view]).let { df ->
                if (DistanceFormatter.UnitType.DEGREES == df.unitType()) {
                    view.setValue(df.format(appContext))
                } else {
                    view.setValue(df)
                }
            }
            // This field shows the snapshot named bearing through the acceleration formatter.
            21 -> view.setValue(DistanceUnits.formatAcceleration(bearing, unitsByView[view]))
            23 -> {
                if (hasLocation) {
                    updateCoordValue(view)
                }
            }
            24 -> view.setValue(DistanceUnits.formatLength(climb, unitsByView[view]))
            26 -> view.setValue(DistanceUnits.formatSpeed(descent, false, true, unitsByView[view]))
            28 -> view.setValue(DistanceUnits.formatElevationShort(elevation))
            32 -> view.setValue(DistanceUnits.formatRouteDistance(averageSpeed, false, unitsByView[view]))
            33 -> {
                // The age is clamped at zero, so a fix time 2 s in the future shows 0 rather than
                // a negative duration.
                lastLocation?.let { loc ->
                    val age = Math.max(System.currentTimeMillis() - loc.time, 0L)
                    view.setValue(DistanceUnits.formatDuration(age, unitsByView[view]))
                    setBottomLeftTextViewText(view, CM.getProviderLabel(loc.provider))
                } ?: run {
                    view.setValue("--")
                    setBottomLeftTextViewText(view)
                }
            }
            40 -> {
                if (hasLocation) {
                    updateCoordDetail(view)
                }
            }
            41 -> {
                if (hasLocation) {
                    updateMgrsValue(view)
                }
            }
            50 -> {
                // Sun times are created lazily from the current fix. If there is still no
                // location, nothing is written and the view keeps its text.
                if (locationInfo == null) {
                    ensureLocationInfo(lastLocation)
                }
                locationInfo?.let { view.setValue(it.formatSunrise()) }
            }
            51 -> {
                if (locationInfo == null) {
                    ensureLocationInfo(lastLocation)
                }
                locationInfo?.let { view.setValue(it.formatSunset()) }
            }
            52 -> {
                if (locationInfo == null) {
                    ensureLocationInfo(lastLocation)
                }
                locationInfo?.let { updateDirectionView(view, it) }
            }
            56 -> {
                val r = routeInfo
                if (r != null && r.isValid()) {
                    view.setValue(DistanceUnits.formatTime(r.eta(), unitsByView[view]))
                } else {
                    view.setValue("--")
                }
            }
            57 -> {
                val r = routeInfo
                if (r != null && r.isValid()) {
                    view.setValue(DistanceUnits.formatDuration(routeInfo!!.remainingTime(), unitsByView[view]))
                } else {
                    view.setValue("--")
                }
            }
            58 -> {
                // Zero or a negative moving time shows "--".
                if (routeDuration > 0L) {
                    view.setValue(DistanceUnits.formatDuration(routeDuration, unitsByView[view]))
                } else {
                    view.setValue("--")
                }
            }
            60 -> view.setValue(watts.roundToInt().toString())
            61 -> view.setValue(calories.roundToInt().toString())
            62 -> view.setValue(gpsStatusText(gpsStatus))
            63 -> view.setValue(satCount.toString())
            // Always uses the wall clock, so this field changes on every update whatever the
            // location does.
            70 -> view.setValue(DistanceUnits.formatTime(System.currentTimeMillis(), unitsByView[view]))
            71 -> {
                // Shows the time of the fix itself, not its age as field 33 does.
                lastLocation?.let { loc ->
                    view.setValue(DistanceUnits.formatTime(loc.time, unitsByView[view]))
                } ?: run {
                    view.setValue("--")
                }
            }
            // Projection fields are written only when the fix moved, using the formatter cached
            // for their id.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                if (hasLocation) {
                    updateFormattedValue(view, type)
                }
        }
    }

    /**
     * Values outside 0 to 2 show the undefined label.
     */
    private fun gpsStatusText(status: Int): String {
        return when (status) {
            0 -> "Out of service"
            1 -> "Unavailable"
            2 -> "Available"
            else -> appContext.getString(R.string.labelUndefined)
        }
    }

    /**
     * Uses the current speed converted by gaugeSpeed. Per-view units play no part here.
     */
    private fun updateSpeedView(view: SpeedGaugeView) {
        val sf = DistanceUnits.gaugeSpeed(speed)
        view.setSpeed(sf)
        view.invalidate()
    }

    /**
     * When hasDestination is set, loadTrackingState assigned distanceToDest in the same branch,
     * which the !! relies on. The orientation is applied only when it is not locked and the flags
     * are non-zero, and the view is redrawn unless it redraws itself.
     */
    private fun updateCourseView(view: CourseView) {
        if (hasDestination) {
            view.setCourseToDestination(courseToDest)
            view.setDistanceLabel(distanceToDest!!)
            view.showDestination(true)
        } else {
            view.showDestination(false)
            (view as View).invalidate()
        }

        if (!view.isOrientationLocked() && gpsFlags != 0) {
            orientation?.let { bu ->
                view.setOrientation(bu)
                if (!view.isSelfInvalidating()) {
                    (view as View).invalidate()
                }
            }
        }
    }

    /**
     * Update the route graph.
     *
     * @param view
     */
    private fun updateElevationView(view: ElevationProfileView) {
        // Loads the route graph only once per new route id. On the tick that loads it, the method
        // returns without moving the marker, and later ticks only move the marker using
        // elevationScale.
        if (hasRoute && routeId != -1L && routeId != lastRouteId) {
            lastRouteId = routeId

            val rdb = RouteDatabase.getInstance(appContext)
            // A route id without stored info makes the !! throw.
            val route = rdb.getRouteInfo(routeId)!!
            if (route.pointCount > 0) {
                // The contour is used when the route has geometry and the raw route points
                // otherwise. A null result leaves the graph unchanged.
                val nodes = if (route.hasGeometry()) {
                    rdb.getContour(routeId)
                } else {
                    rdb.getRoutePoints(routeId)
                }
                if (nodes != null) {
                    view.setData(nodes, null)
                }
            }
            return
        }
        view.updateMarker(appContext, elevationScale.toDouble())
        view.invalidate()
    }

    /**
     * Update the coordinate field.
     *
     * @param view
     */
    private fun updateCoordValue(view: BaseLabelView) {
        // Uses the formatter built from the coordinate preferences and shows the provider of the
        // fix.
        lastLocation?.let { loc ->
            view.setValue(coordFormatter?.formatLocation(loc))
            setBottomLeftProvider(view, loc)
        } ?: run {
            view.setValue("--")
            setBottomLeftTextViewText(view)
        }
    }

    /**
     * Update the UTM coordinate field.
     *
     * @param view
     */
    private fun updateCoordDetail(view: BaseLabelView) {
        // Builds the text "zone band easting" and puts the northing on a second line. An easting
        // of 500000.4 becomes 500000. An IllegalArgumentException from the conversion shows the
        // not-available text.
        lastLocation?.let { loc ->
            try {
                coordConverter.toUtm(loc, coordBuffer)
                val sb = "${coordBuffer.zone()} ${coordBuffer.band()} ${coordBuffer.easting().roundToInt()}" +
                        "\n${coordBuffer.northing().roundToInt()}"

                view.setValue(sb)
                setBottomLeftProvider(view, loc)

            } catch (e: IllegalArgumentException) {
                view.setValue(appContext.getString(R.string.notAvailable))
            }

        } ?: run {
            view.setValue("--")
            setBottomLeftTextViewText(view)
        }
    }

    /**
     * Update the MGRS field.
     *
     * @param view
     */
    private fun updateMgrsValue(view: BaseLabelView) {
        // Text that MGRS cannot format is caught as IllegalArgumentException and shown as the
        // not-available text.
        lastLocation?.let { loc ->
            try {
                view.setValue(mgrsFormatter.format(loc))
                setBottomLeftProvider(view, loc)
            } catch (e: IllegalArgumentException) {
                view.setValue(appContext.getString(R.string.notAvailable))
            }

        } ?: run {
            view.setValue("--")
            setBottomLeftTextViewText(view)
        }
    }

    /**
     * Update the formatted value for `type` of field of `view`.
     *
     * @param view
     * @param type
     */
    private fun updateFormattedValue(view: BaseLabelView, type: Int) {
        // Puts a line break between the parts of the coordinate. An id with no cached formatter
        // shows "--", and a formatting error shows its message in place of the value.
        lastLocation?.let { loc ->
            try {
                val tmp = formatterCache[type]?.formatLocation(loc, "\n")
                view.setValue(tmp ?: "--")
                setBottomLeftProvider(view, loc)
            } catch (e: IllegalArgumentException) {
                view.setValue(e.toErrorMessage())
            }

        } ?: run {
            view.setValue("--")
            setBottomLeftTextViewText(view)
        }
    }

    /**
     * Show sunrise and sunset in one view.
     *
     * @param view
     * @param li
     */
    private fun updateDirectionView(view: BaseLabelView, li: SunTimes) {
        // Puts sunrise with an up arrow on the first line and sunset with a down arrow on the
        // second.
        val sb = "\u2191 ${li.formatSunrise()}\n\u2193 ${li.formatSunset()}"
        view.setValue(sb)
    }

    /**
     * Set up the label and unit to be displayed based on `type`.
     *
     * @param view
     * @param type
     */
    private fun updateLabelView(view: BaseValueView, type: Int) {
        // Ids 18 and 19 get the compass unit label. Ids 18, 19, 22 and 64 get an empty main label.
        if (type == 18 || type == 19) {
            view.unitView?.text = UnitLabels.compassUnitLabel(appContext, DistanceUnits.compassUnit())
        }

        val valueLabel = if (type != 18 && type != 19 && type != 22 && type != 64) {
            FieldLabels.getLabel(appContext, type)
        } else {
            ""
        }

        view.labelView.text = valueLabel
    }

    /**
     * Builds a new formatter from the current preferences on every call, replacing the shared
     * coordFormatter used by updateCoordValue. The unit text changes only when describe returns
     * non-null.
     */
    private fun updateCoordUnit(labelView: BaseLabelView) {
        val current = CoordFormatProvider.createFormatter(appContext, coordFormatPref, coordRefPref)
        coordFormatter = current
        if (current != null) {
            val desc = current.describe(appContext)
            if (desc != null) {
                labelView.unitView?.text = desc
            }
        }
    }

    /**
     * Does nothing until a formatter exists, that is until field 23 has been styled once. It locks
     * on the current formatter while the next call replaces it. The view bound to id 23 must be a
     * BaseLabelView, or the cast throws.
     */
    private fun refreshCoordViews() {
        val current = coordFormatter
        if (current != null) {
            synchronized(current) {
                viewsByType[23]?.let { v ->
                    val labelView: BaseLabelView = v as BaseLabelView
                    updateCoordUnit(labelView)
                    updateCoordValue(labelView)
                }
            }
        }
    }

    /**
     * Resets the view to a neutral state: empty unit, bold font, "--" as value. It then applies
     * the unit and initial value for the id. The value view must be an AdjustingTextView, or the
     * cast throws.
     */
    private fun applyDefaultStyle(labelView: BaseLabelView, type: Int) {
        val unitView = labelView.unitView
        unitView?.text = ""
        val vt = labelView.valueView as AdjustingTextView
        vt.typeface = Typeface.DEFAULT_BOLD

        val span = viewFactory.getViewSpan(type)
        // Span 0 lets text wrap, and span 1 keeps it on one scrolling line with the middle
        // ellipsized. Other spans keep the view's current settings.
        when (span) {
            0 -> vt.setHorizontallyScrolling(false)
            1 -> {
                vt.ellipsize = TextUtils.TruncateAt.MIDDLE
                vt.setHorizontallyScrolling(true)
            }
        }

        vt.text = "--"

        when (type) {
            // Field 8 shows the provider label for "gps" in its unit slot.
            8 -> labelView.unitView?.text = CM.getProviderLabel("gps")
            10 -> {
                unitView?.text = appContext.getString(StringIds.timeUnit)
                // Sets the typical text length to 5 characters, which the label view uses for its
                // value text.
                labelView.setTypicalValueViewTextLength(5)
            }
            23 -> {
                updateCoordUnit(labelView)
                updateCoordValue(labelView)
            }
            33 -> unitView?.text = appContext.getString(StringIds.timeUnit)
            40 -> {
                labelView.unitView?.text = "m/WGS84"
                updateCoordDetail(labelView)
            }
            41 -> {
                labelView.unitView?.text = "m/WGS84"
                updateMgrsValue(labelView)
            }
            50 -> {
                unitView?.text = appContext.getString(StringIds.sunTimeUnit)
                if (locationInfo == null) {
                    // Sun times start from the last known location, because a tracking fix may not
                    // exist yet when the view is styled.
                    initLocationInfo()
                }
                locationInfo?.let { vt.text = it.formatSunrise() }
            }
            51 -> {
                unitView?.text = appContext.getString(StringIds.sunTimeUnit)
                if (locationInfo == null) {
                    initLocationInfo()
                }
                locationInfo?.let { vt.text = it.formatSunset() }
            }
            56, 57, 58 -> unitView?.text = appContext.getString(StringIds.timeUnit)
            60 -> labelView.unitView?.text = "Watt"
            61 -> labelView.unitView?.text = "Cals"
            63 -> labelView.unitView?.text = "#"
            70 -> unitView?.text = appContext.getString(StringIds.timeUnit)
            71 -> unitView?.text = appContext.getString(StringIds.timeUnit)
            // Sets the unit label first, which also caches the formatter that updateFormattedValue
            // reads. Only the two reflection exceptions are caught here.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                try {
                    updateUnitLabel(labelView, type)
                    updateFormattedValue(labelView, type)
                } catch (e: IllegalAccessException) {
                    Logger.error(e)
                } catch (e: InstantiationException) {
                    Logger.error(e)
                }
            }
        }
    }

    /**
     * Collect the label/id pairs for `fieldIds` and add them as a sorted group.
     *
     * @param name
     * @param fieldIds
     */
    private fun addGroup(name: String, fieldIds: ArrayList<Int>) {
        // Skips empty groups. The ?. means nothing is added if fieldGroups is null, which
        // getFieldGroups rules out by assigning it before the first call.
        if (fieldIds.size > 0) {
            val labeledFields = buildLabelList(appContext, fieldIds)
            Collections.sort(labeledFields, LabelComparator())
            fieldGroups?.add(FieldGroup(name, labeledFields))
        }
    }

    /**
     * Rebuild the `views` array based on the `ids` array. This is used when fields are reloaded/reset.
     *
     * @param views
     * @param ids
     */
    private fun rebuildViews(views: ArrayList<View>, ids: ArrayList<Int>) {
        // Clears the map and binds ids to views by index up to the shorter list: 5 views and 3 ids
        // bind 3 pairs. A view of the wrong class is swapped in both the list and the layout, and
        // each bound view gets a fresh DistanceFormatter.
        viewsByType.clear()
        val len = Math.min(views.size, ids.size)
        for (i in 0 until len) {
            val viewId = ids[i]
            var view = views[i]
            if (viewFactory.getViewClass(viewId) != view.javaClass) {
                val newView = viewFactory.createView(appContext, viewId)
                views[i] = newView
                replaceView(view, newView)
                view = newView
            }
            viewsByType[viewId] = view
            unitsByView[view] = DistanceFormatter()
        }
    }

    /**
     * Select the ids of `fallback` that are available and not in `exclusions`.
     *
     * @param fallback field ids to select from
     * @param exclusions field ids to exclude from the result
     */
    private fun selectFields(fallback: IntArray, exclusions: Set<Int>?): ArrayList<Int> = ArrayList<Int>().apply {
        // Keeps the fallback order and drops ids that are unknown or excluded.
        fallback.forEach { id ->
            if (allFieldIds.contains(id) && (exclusions == null || !exclusions.contains(id))) {
                add(id)
            }
        }
    }

    /**
     * Returns the ids of allFieldIds that are not currently shown, in their order there. The
     * dialog sorts them afterwards.
     */
    private fun getUnusedIds(): ArrayList<Int> {
        val result = ArrayList<Int>()

        val active = viewsByType.keys

        allFieldIds.forEach {
            if (!active.contains(it)) {
                result.add(it)
            }
        }

        return result
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        // The replace item is always added, while the reset item below appears only for resettable
        // ids.
        val m1 = menu.add(
            0,
            349892,
            0,
            StringHelper.concat(appContext, StringIds.replaceField, "\u2026")
        )
        m1.setOnMenuItemClickListener {
            val b = AlertDialog.Builder(v.context)
            // A view missing from viewsByType gives -1. The title then uses the undefined label,
            // and a choice only forces a redraw and marks the order dirty.
            val fieldId = getFieldIdForView(v)
            b.setTitle(appContext.getString(StringIds.replaceFieldTitle, FieldLabels.getLabel(appContext, fieldId)))
            val replacementFields = getUnusedIds()
            val candidates = ArrayList<LabeledField>()
            replacementFields.forEach {
                candidates.add(LabeledField(FieldLabels.getLabel(appContext, it), it))
            }
            Collections.sort(candidates, LabelComparator())
            val labels = Array(candidates.size) { idx -> candidates[idx].label }
            // -1 means that no item is preselected. A click replaces the field right away and
            // closes the dialog.
            b.setSingleChoiceItems(labels, -1) { dialog, which ->
                replaceFieldType(fieldId, candidates[which].id)
                dialog.dismiss()
            }
            val dlg = b.create()
            dlg.show()
            true
        }

        if (isSelectableField(v)) {
            val m0 = menu.add(
                0,
                349893,
                0,
                StringIds.resetField
            )
            m0.setOnMenuItemClickListener { sendServiceAction(v); true }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Both null arguments are ignored.
        if (sharedPreferences == null || key == null) return
        when (key) {
            "pref_def_coord_format" -> {
                // The stored value replaces the preference, and the coordinate views are rebuilt
                // with the new format.
                val v = sharedPreferences.getString("pref_def_coord_format", "pref_def_coords_latlon")
                v?.let {
                    coordFormatPref = v
                    refreshCoordViews()
                }
            }
            "pref_def_coord_ref" -> {
                val v = sharedPreferences.getString("pref_def_coord_ref", "epsg:4326")
                v?.let {
                    coordRefPref = v
                    refreshCoordViews()
                }
            }
            "cb_units_compass_list" -> {
                // toInt throws NumberFormatException for a stored value that is not a number. The
                // new unit label goes only to views for ids 19, 18 and 15 that are compass views.
                val prefDefaultCompassUnitsStr = sharedPreferences.getString(key, "10")
                val prefDefaultCompassUnits = prefDefaultCompassUnitsStr?.toInt() ?: 10
                for (type in arrayListOf(19, 18, 15)) {
                    viewsByType[type]?.let {
                        if (it is BaseCompassView) {
                            it.unitView?.text = UnitLabels.compassUnitLabel(appContext, prefDefaultCompassUnits)
                        }
                    }
                }
            }
        }
    }
}
