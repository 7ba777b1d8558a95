/*
 * Shows one waypoint in a bottom sheet, looked up by the id in the fragment arguments, with its
 * photo thumbnail or map icon, name, description, altitude, distance and bearing from the last
 * known location, its coordinates, and buttons to navigate, share, edit, pin or close. onCreate
 * builds the repository, icon and thumbnail helpers. onCreateView wires the views and listeners,
 * then loadWaypoint fills them and stores the waypoint field that every button handler reads
 * later. The thumbnail cache and the export dialog call back into this fragment, and it stays
 * registered with the repository from onCreateView until onDestroyView.
 */
package app.featureinfo

import sheets.BottomSheetFragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.TrackingHelper
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.ThumbnailCache
import app.dialogs.ExportFormatDialog
import model.Waypoint
import app.overlay.WaypointLabelOverlay
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.NetworkChecker
import app.geo.NetworkUtils
import app.geo.PhotoHelper
import app.geo.setStringOrHide
import waypoints.WaypointRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointInfoFragment : BottomSheetFragment<Long>(), ExportListener, ThumbnailCache.OnThumbnailListener {

    /**
     * Null until loadWaypoint finds the id, and reset to null if a later lookup fails; the pin,
     * goto, edit, share and close handlers check it when clicked, not when wired.
     */
    private var waypoint: Waypoint? = null
    private val geoCalc = GeoDistance()

    private lateinit var wpManager: WaypointRepository
    private lateinit var mapIcons: MapIcons
    private lateinit var thumbProvider: ThumbnailCache
    /**
     * Becomes true when bindThumbnail succeeds at once or when onThumbnailReady delivers a bitmap;
     * until then a tap on the icon does not share a photo.
     */
    private var thumbReady = false


    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView

    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView

    /** Navigate / stop */
    private lateinit var btGoto: Button

    /** Share / export */
    private lateinit var btShare: Button

    /** Edit waypoint */
    private lateinit var btEdit: Button

    /** Show details */
    private lateinit var btDetails: Button

    private lateinit var btNavigate: Button

    /** Weather info */
    private lateinit var btWeather: Button

    /** Toggles the pinned state of the waypoint */
    private lateinit var btPinned: Button

    private lateinit var btClose: Button


    /**
     * The helpers are created here because onCreateView calls loadWaypoint, which uses all three
     * through bindWaypoint.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        wpManager = WaypointRepository.getInstance(ctx)
        mapIcons = MapIcons(ctx)
        thumbProvider = ThumbnailCache(ctx, this)


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.waypointInfo, container, false)

        containerPeek = view.findViewById(R.id.containerPeek)
        ivIcon = view.findViewById(R.id.ivIcon)
        tvName = view.findViewById(R.id.tvName)
        tvDesc = view.findViewById(R.id.tvDesc)
        tvAlt = view.findViewById(R.id.tvAlt)
        tvBearing = view.findViewById(R.id.tvBearing)
        tvDistance = view.findViewById(R.id.tvDistance)

        coordsContainer = view.findViewById(R.id.coordsContainer)
        tvCoords = view.findViewById(R.id.tvCoords)
        tvCoordsPlugin = view.findViewById(R.id.tvCoordsPlugin)


        btGoto = view.findViewById(R.id.btGoto)

        btShare = view.findViewById<Button>(R.id.btShare).apply {
            setOnClickListener { showAddToDialog() }
        }

        btEdit = view.findViewById(R.id.btEdit)
        btEdit.setOnClickListener { openEditor() }

        btDetails = view.findViewById(R.id.btDetails)
        btNavigate = view.findViewById(R.id.btNavigate)
        btWeather = view.findViewById(R.id.btWeather)

        view.findViewById<Button>(R.id.btSettings).apply {
            setOnClickListener {
                startActivity(Intent(activity, V11MapWaypointsPreferenceActivity::class.java))
            }
        }

        btPinned = view.findViewById(R.id.btPinned)
        // The pin state changes in memory and on the button at once, and only then is it saved on
        // the IO dispatcher; the close handler reads the same object, so a waypoint unpinned here
        // has its map label removed on close.
        btPinned.setOnClickListener {
            waypoint?.also { wp ->
                wp.isPinned = !wp.isPinned
                updatePinnedButton(wp)
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        wpManager.updatePinned(wp)
                    }
                }
            }
        }

        btClose = view.findViewById(R.id.btClose)

        ServiceLocator.getInstance(requireContext()).prepare()

        val ctx = requireContext()

        // The value is -1 only when the fragment has no arguments at all; a Bundle without this
        // key makes getLong return 0, which goes on to loadWaypoint.
        val featureId = arguments?.getLong("featureId") ?: -1L

        if (featureId != -1L) {
            // With an id, a tap shares the first stored photo through a content URI, but only once
            // a thumbnail is showing; an empty photo list does nothing.
            ivIcon.setOnClickListener {
                if (!thumbReady) return@setOnClickListener
                val photos = wpManager.getPhotos(featureId)
                photos.takeIf { it.isNotEmpty() }?.also { l ->
                    val photo = l.first()
                    val photoFile = File(photo.filePath)
                    PhotoHelper.shareImage(ctx, PhotoHelper.toContentUri(ctx, photoFile))
                }
            }

            loadWaypoint(ctx, featureId)
        } else {
            ivIcon.setOnClickListener { openEditor() }
        }

        wpManager.addListener(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        wpManager.removeListener(this)
    }

    /**
     * Once laid out, the peek height follows the measured summary block, for example 120 px plus a
     * 16 px extra gives 136; before the first layout it falls back to the fixed default dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut)
            containerPeek.height + resources.getDimensionPixelSize(R.dimen.peekExtra)
        else
            resources.getDimensionPixelSize(R.dimen.peekDefault)
    }

    /**
     * The map focus is cleared before the base class hides the sheet.
     */
    override fun onHidden() {
        detachOverlay()
        super.onHidden()
    }

    /**
     * Clears the focused waypoint on overlay key 2 of feature set 0 and redraws the map; nothing
     * happens when the host activity is not a BaseMapActivity or it has no overlay manager.
     */
    override fun detachOverlay() {
        (activity as? BaseMapActivity)?.also { act ->
            val layerMgr: MapOverlayManager? = (act as LayerToggleHost).getFeatureSet(0)

            if (layerMgr != null) {
                // overlay key 2 holds the waypoint overlay
                if (layerMgr.hasOverlay(2)) {
                    (layerMgr.getOverlay(2) as WaypointLabelOverlay).setFocused(null)
                }

                act.mapView.refresh()
            }
        }
    }

    /**
     * Tries the cached thumbnail first; only when bindThumbnail returns false does it fall back to
     * the drawable for the waypoint's iconId, and it hides the image when that icon or drawable is
     * missing.
     */
    private fun bindWaypoint(ctx: Context, wp: Waypoint) {
        if (!thumbProvider.bindThumbnail(wp, ivIcon)) {
            mapIcons.getIcon(wp.iconId)?.also { mapIcon ->
                ContextCompat.getDrawable(ctx, mapIcon.resId)?.also { drawable ->
                    ivIcon.setImageDrawable(drawable)
                    ivIcon.visibility = View.VISIBLE
                } ?: run {
                    ivIcon.visibility = View.GONE
                }
            } ?: run {
                ivIcon.visibility = View.GONE
            }
        } else {
            thumbReady = true
        }

        tvName.text = wp.name
        tvDesc.setStringOrHide(wp.description)

        if (wp.hasAltitude()) {
            tvAlt.text = StringBuilder(getString(R.string.altitude)).append(": ").append(
                DistanceUnits.altitude(wp.altitude, null).format(ctx)
            )
            tvAlt.visibility = View.VISIBLE
        } else {
            tvAlt.visibility = View.GONE
        }

        // Posted so the peek height is measured after the new text is laid out; the context check
        // covers a fragment detached before the post runs.
        tvName.post {
            context?.also { pCtx ->
                getBottomSheetBehavior()?.peekHeight = getPeekHeight(pCtx)
            }
        }

        updatePinnedButton(wp)
    }

    private fun updatePinnedButton(wp: Waypoint) {
        btPinned.isSelected = wp.isPinned
        btPinned.setText(if (wp.isPinned) R.string.pinned else R.string.notPinned)
    }

    /**
     * A bitmap is ignored unless the fragment is added and NetworkChecker.isAlive accepts the
     * activity, so thumbReady stays false in that case.
     */
    override fun onThumbnailReady(id: Long, bmp: Bitmap) {
        if (isAdded && NetworkChecker.isAlive(activity)) {
            ivIcon.setImageBitmap(bmp)
            thumbReady = true
            Logger.i("thumbReady")
        }
    }

    /**
     * Fills the views only when the id exists; the field is assigned and updatePeek called either
     * way, so an unknown id leaves the old views but a null waypoint.
     */
    fun loadWaypoint(ctx: Context, id: Long) {
        val wp = wpManager.getWaypoint(id)

        wp?.also {
            bindWaypoint(ctx, it)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            val location = LocationProvider.getLastKnownLocation(ctx)

            // Distance is taken from the waypoint to the device, bearing from the device to the
            // waypoint, so the argument order differs between the two calls; without a last known
            // location both the distance and its bearing block are skipped.
            location?.also { loc ->
                tvDistance.text = DistanceUnits.distance(geoCalc.distanceBetweenLocations(it.location, loc), null).format(ctx)
                tvDistance.visibility = View.VISIBLE

                // Bearing is opt-in: the wp.bear preference defaults to false.
                if (prefs.getBoolean("wp.bear", false)) {
                    val bearing = geoCalc.bearingBetweenLocations(loc, it.location)
                    tvBearing.text = java.lang.StringBuilder(getString(R.string.bearing)).append(": ").append(
                        DistanceUnits.bearing(bearing.toFloat(), null).formatStyled(ctx, DistanceFormatter.Style.NORMAL)
                    )
                    tvBearing.visibility = View.VISIBLE
                } else tvBearing.visibility = View.GONE
            } ?: run {
                tvDistance.visibility = View.GONE
            }

            // The wp.coords preference defaults to true, and updateCoordsPlugin reads the same key
            // for the second coordinate line.
            if (prefs.getBoolean("wp.coords", true)) {
                val coordFormat = CoordFormatProvider.createFromPrefs(ctx, prefs)
                tvCoords.text = coordFormat.formatLocationWithType(ctx, it.location)
                coordsContainer.visibility = View.VISIBLE
            } else {
                coordsContainer.visibility = View.GONE
            }

            // The listener captures the waypoint loaded here, so the details screen opens for this
            // id even if the field is replaced later.
            btDetails.setOnClickListener {
                activity?.also {
                    val i = Intent(context, WaypointDetailsActivity::class.java)
                    i.putExtra("wp.id", wp.id)
                    it.startActivity(i)
                }
                dismissSheet()
            }
            btWeather.visibility = View.GONE

            // On close, an unpinned waypoint's label is removed from overlay key 2, and the
            // overlay itself is dropped once it holds no waypoints; pinned waypoints stay on the
            // map. The sheet is dismissed only when the host is a BaseMapActivity.
            btClose.setOnClickListener {
                activity?.also { act ->
                    if (act is BaseMapActivity) {
                        waypoint?.also {
                            if (!it.isPinned) {
                                val host = act as LayerToggleHost
                                val layerMgr: MapOverlayManager? = host.getFeatureSet(0)

                                val wpLabels = layerMgr?.getOverlay(2) as WaypointLabelOverlay?

                                if (wpLabels != null) {
                                    wpLabels.remove(id)
                                    if (wpLabels.getWaypointCount() == 0 && layerMgr != null) {
                                        layerMgr.removeOverlay(2)
                                    }
                                }

                                (act.mapView as ScreenTileMapView2).refresh()
                            }
                        }

                        dismissSheet()
                    }
                }
            }

            updateCoordsPlugin(ctx, it)
        }

        waypoint = wp

        updatePeek()
    }

    /**
     * Tracking toward the waypoint starts only when the host is a BaseMapActivity with a running
     * tracking service; the sheet is dismissed and the goto button refreshed in any case.
     */
    private fun addToTrack() {
        val wp = waypoint ?: return

        val act = requireActivity()
        (act as? BaseMapActivity)?.also {
            it.trackingService?.also { itt ->
                TrackingHelper.startTrackingAt(act, itt, wp)
            }
        }
        dismissSheet()

        updateGotoButton()
    }

    private fun stopNavigation() {
        getTrackingService()?.stopGoto()
        dismissSheet()
    }

    /**
     * Leaves the button untouched when no tracking id can be read; otherwise it switches between
     * stop and start, for example trackId 42 with waypoint id 42 selects the button and wires
     * stopNavigation.
     */
    override fun updateGotoButton() {
        val trackingId = getTrackingService()?.trackId ?: return

        val wp = waypoint
        if (wp != null && trackingId == wp.id) {
            btGoto.isSelected = true
            btGoto.setText(R.string.stopGoto)
            btGoto.setOnClickListener { stopNavigation() }
        } else {
            btGoto.isSelected = false
            btGoto.setText(R.string.startGoto)
            btGoto.setOnClickListener { addToTrack() }
        }

        btGoto.isEnabled = true
    }

    private fun openEditor() {
        val wp = waypoint ?: return
        activity?.also { act ->
            val i = Intent(context, EditWaypointActivity::class.java)
            i.putExtra("wpId", wp.id)
            act.startActivity(i)
        }
        dismissSheet()
    }

    /**
     * Opens the export dialog for item type 0 with this single id and dismisses the sheet at once,
     * so the export callbacks can arrive after the fragment is gone.
     */
    private fun showAddToDialog() {
        val wp = waypoint ?: return

        val act = requireActivity()

        val dlg = ExportFormatDialog()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putLongArray("dbItemIDs", longArrayOf(wp.id))
        dlg.arguments = args
        DialogHelper.showDialog(act, dlg)
        dismissSheet()
    }

    /**
     * The isAdded check avoids dismissing a sheet that was already removed when the dialog opened.
     */
    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {
        if (type === ExportListener.ExportType.WAYPOINT && isAdded) {
            dismissSheet()
        }
    }

    /**
     * Reacts only to waypoint exports that include this waypoint; it reloads it, clears the
     * thumbnail cache so a new photo is rebound, and stores the fresh copy even without a context.
     */
    override fun onExportStarted(type: ExportListener.ExportType, ids: LongArray) {
        if (type != ExportListener.ExportType.WAYPOINT) return

        val wp = waypoint
        if (wp != null && ids.contains(wp.id)) {
            val updated = wpManager.getWaypoint(wp.id) ?: return
            context?.also {
                thumbProvider.clearCache()
                bindWaypoint(it, updated)
            }
            waypoint = updated
        }
    }

    /**
     * Fills the secondary coordinate line through updateCoordinates, passing the current network
     * availability, only when coordinates are enabled.
     */
    private fun updateCoordsPlugin(ctx: Context, wp: Waypoint) {
        val showCoords = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("wp.coords", true)
        if (showCoords) {
            val isConn = NetworkUtils.isNetworkAvailable(ctx)
            if (showCoords) {
                updateCoordinates(ctx, wp.geoPoint, tvCoordsPlugin, isConn)
            }
        }
    }
}
