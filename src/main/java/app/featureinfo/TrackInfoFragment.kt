/*
 * Shows one track in a bottom sheet: its name, description, activity, date, distance, duration and
 * a legend line in the track's map color. onCreateView inflates the layout, wires the buttons and
 * calls loadTrackInfo with the "trackId" argument. loadTrackInfo reads the track off the main
 * thread, fills the views, stores trackId and shows the sheet. The buttons then act on that stored
 * id. The fragment registers with the TrackDatabase instance and the default shared preferences in
 * onCreate and unregisters in onDestroy, so export events and style changes can refresh what is
 * shown.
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
import app.dialogs.ExportFormatDialog
import app.dialogs.TrackEditDialog
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.setStringOrHide
import com.miberen.mapapp.R
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.addTracks
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.PrefDefaults
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import waypoints.TrackDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackInfoFragment : BottomSheetFragment<Long>(), ExportListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var trackMan: TrackDatabase

    private lateinit var dateUtils: DateFormatHelper

    private lateinit var containerPeek: View

    private lateinit var mapLegendView: MapLegendView

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView
    private val unitFormat = DistanceFormatter()

    /**
     * Stays -1 until loadTrackInfo has shown a track; onDetailsClick ignores clicks while it is
     * -1.
     */
    private var trackId: Long = -1

    /**
     * Update the "peek height" value of the [BottomSheetBehavior].
     */
    private fun updatePeekHeight() {
        // Does nothing when the fragment has no context.
        context?.let { ctx ->
            getBottomSheetBehavior()?.setPeekHeight(getPeekHeight(ctx))
        }
    }

    private fun onShowOnMapClick(view: View) {
        // Expects the host to be a TileMapActivity that also implements LayerToggleHost. The track
        // is added to the overlay of feature set 0 as a one-element id array, the map is redrawn
        // so it appears, and the sheet is closed.
        val activity = activity as TileMapActivity
        (activity as LayerToggleHost).getFeatureSet(0)?.getTrackOverlayOrNull()?.addTracks(
            longArrayOf(trackId)
        )
        activity.mapView.redraw()
        dismissSheet()
    }

    private fun onDetailsClick(view: View) {
        // No track has been loaded yet, so there is nothing to show details for.
        if (trackId == -1L) {
            return
        }
        val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    private fun onOpenDialogClick(view: View) {
        val dlg = TrackEditDialog().apply {
            // The edit dialog receives the id under the key "track_id".
            arguments = Bundle().apply {
                putLong("track_id", trackId)
            }
        }
        DialogHelper.showDialog(activity, dlg)
    }

    private fun onOpenDbItemsClick(view: View) {
        val dlg = ExportFormatDialog().apply {
            arguments = Bundle().apply {
                // The export dialog gets the current track as a single-element id list, with item
                // type 2.
                putInt("dbItemType", 2)
                putLongArray("dbItemIDs", longArrayOf(trackId))
            }
        }
        DialogHelper.showDialog(activity, dlg)
    }

    private fun onStyleClick(view: View) {
        val intent = Intent(activity, V11TrackStylePreferenceActivity::class.java)
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    fun loadTrackInfo(ctx: Context, trackId: Long) {
        // The scope is not tied to the fragment's lifecycle. The track is read on the IO
        // dispatcher, and the rest runs back on the main thread. A null track ends the coroutine
        // with no views changed and no sheet shown.
        CoroutineScope(Dispatchers.Main).launch {
            val t = withContext(Dispatchers.IO) {
                trackMan.getTrack(trackId)
            } ?: return@launch

            // The fragment may have been removed while the read ran, so its views are left alone.
            if (!isAdded) return@launch
            val view1Activity = activity as? TileMapActivity ?: return@launch
            val lc = (view1Activity as LayerToggleHost).getFeatureSet(0)
            // The legend takes the overlay's color for this track only when the overlay exists and
            // returns one; otherwise it keeps its current color.
            lc?.getTrackOverlayOrNull()?.getTrackColor(trackId)?.let {
                mapLegendView.lineColor = it
                mapLegendView.invalidate()
            }

            tvName.text = t.name
            tvDesc.setStringOrHide(t.desc)
            tvActivity.setStringOrHide(t.activity)
            tvDate.text = dateUtils.formatDateTime(t.time)
            tvDistance.text = DistanceUnits.toDistance(t.length, unitFormat).format(ctx)

            // The duration row is hidden when the track has no duration.
            if (t.hasDuration()) {
                tvDuration.text = DistanceUnits.toDuration(t.duration, unitFormat).format(ctx)
                tvDuration.visibility = View.VISIBLE
            } else {
                tvDuration.visibility = View.GONE
            }
            // The id is stored only after the views are filled, so the buttons act on the track on
            // screen.
            this@TrackInfoFragment.trackId = trackId

            showSheet()
        }
    }

    override fun getPeekHeight(ctx: Context): Int {
        // Before the first layout, the peek container's height is not yet known, so a default size
        // is used. Once laid out, a container 200 px high gives 200 plus the peek_padding
        // dimension.
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(R.dimen.peek_padding)
        } else {
            resources.getDimensionPixelSize(R.dimen.peek_height_default)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        trackMan = TrackDatabase.getInstance(ctx).apply {
            addListener(this@TrackInfoFragment)
        }

        dateUtils = DateFormatHelper(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_track_info, container, false)

        containerPeek = view.findViewById(R.id.container_peek)
        // Queued on the view so the peek height is set again later on the main thread, when the
        // container may have a measured height.
        containerPeek.post { updatePeekHeight() }

        mapLegendView = view.findViewById(R.id.map_legend)
        mapLegendView.type = MapLegendView.Type.LINE

        tvName = view.findViewById(R.id.tv_name)
        tvDesc = view.findViewById(R.id.tv_desc)
        tvActivity = view.findViewById(R.id.tv_activity)
        tvDate = view.findViewById(R.id.tv_date)
        tvDistance = view.findViewById(R.id.tv_distance)
        tvDuration = view.findViewById(R.id.tv_duration)

        view.findViewById<Button>(R.id.bt_details).setOnClickListener { onDetailsClick(it) }
        view.findViewById<Button>(R.id.bt_edit).setOnClickListener { onOpenDialogClick(it) }
        view.findViewById<Button>(R.id.bt_export).setOnClickListener { onOpenDbItemsClick(it) }
        view.findViewById<Button>(R.id.bt_track_style).setOnClickListener { onStyleClick(it) }
        view.findViewById<Button>(R.id.bt_show_on_map).setOnClickListener { onShowOnMapClick(it) }

        // A null arguments bundle gives -1; a bundle without the key gives getLong's default of 0.
        val trackId = arguments?.getLong("trackId") ?: -1L
        val ctx = requireContext()
        loadTrackInfo(ctx, trackId)

        return view
    }

    override
    fun onExportStarted(type: ExportListener.ExportType, ids: LongArray) {
        val ctx = context ?: return
        // Reloads only for a track export whose ids include the shown track, and only while the
        // fragment is added.
        if (type == ExportListener.ExportType.TRACK && isAdded && ids.contains(trackId)) {
            loadTrackInfo(ctx, trackId)
        }
    }

    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {
    }

    override fun onDestroy() {
        // Undoes both registrations made in onCreate so this fragment is no longer called back.
        trackMan.removeListener(this)

        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }

        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Null values are ignored.
        if (prefs == null || key == null) return

        if (key == "pref_track_style_color") {
            // Reads the new color, falling back to the current one if the key is absent.
            // postInvalidate schedules a redraw of the legend.
            mapLegendView.lineColor = prefs.getInt(key, mapLegendView.lineColor)
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            // The line width is computed by PrefDefaults from the changed preferences;
            // requireContext throws if the fragment is detached.
            val ctx = requireContext()
            mapLegendView.setLineWidth(PrefDefaults.getTrackLineWidth(ctx, prefs))
            mapLegendView.postInvalidate()
        }
    }

    companion object {

    }
}
