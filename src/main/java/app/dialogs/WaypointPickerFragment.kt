/*
 * Lets the user pick one waypoint from a list and hands it to the hosting activity. onCreate reads
 * the arguments into fields. onCreateView wires up the views and starts loadWaypoints. That method
 * queries the repository off the main thread, either near orderLoc or newest first. It then gives
 * the result to WaypointAdapter, whose click callback sends the pick onward according to mode and
 * closes the picker. Each row shows a cached photo when one is available, otherwise the waypoint's
 * map icon.
 */
package app.dialogs

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.BitmapLruCache
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.take
import app.geo.Logger
import model.GeoPoint
import model.Waypoint
import com.miberen.mapapp.ItemComparators
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.ExportScheduler
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingServiceActivity
import com.miberen.mapapp.WaypointListFragmentActivity
import waypoints.WaypointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class WaypointPickerFragment : DialogFragment() {

    /**
     * 0: the picked waypoint is handed to a [TrackingServiceActivity]
     * 1: the picked waypoint's id is handed to an [ExportScheduler] together with [reqCode]
     */
    private var mode = 0
    /**
     * Caps how many rows the newest-first query returns. The "wp_limit" argument overrides the
     * default of 25.
     */
    private var wpLimit = 25

    /**
     * When this is non-null, loadWaypoints switches from newest-first to distance-filtered
     * ordering.
     */
    private var orderLoc: Location? = null

    /**
     * Read only in mode 1, where it is passed through to requestExport.
     */
    private var reqCode = 0

    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTitle: TextView

    /**
     * Created on first use, which happens inside the IO block of loadWaypoints.
     */
    private val store by lazy { GeoDistance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // If arguments are missing, the defaults stay in place: mode 0, a limit of 25, no orderLoc
        // and reqCode 0.
        if (args != null) {
            mode = args.getInt("mode", 0)
            wpLimit = args.getInt("wp_limit", wpLimit)
            orderLoc = args.getParcelable("orderLoc")
            reqCode = args.getInt("reqCode", 0)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dlg_waypoint_picker2, container, false)
        val ctx = requireContext()

        tvTitle = v.findViewById(R.id.title)
        tvTitle.setText(R.string.lbl_select_wp_for_add)

        containerProgress = v.findViewById(R.id.progress_container)

        recyclerView = v.findViewById(R.id.rv_list)
        val linearLayoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, linearLayoutManager.orientation))

        // The coroutine this starts touches containerProgress, recyclerView and tvTitle, so those
        // lateinit fields must be assigned before this call.
        loadWaypoints()

        val btnCreateNew = v.findViewById<Button>(R.id.btn_create_new)
        btnCreateNew.setText(R.string.create_new_wp)

        // Only mode 0 offers creating a new waypoint. That button opens the list activity and
        // closes the picker.
        if (mode == 0) {
            btnCreateNew.setOnClickListener {
                startActivity(Intent(requireContext(), WaypointListFragmentActivity::class.java))
                closePicker()
            }
        } else {
            btnCreateNew.visibility = View.GONE
        }

        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            closePicker()
        }

        return v
    }

    private fun closePicker() {
        DialogHelper.closeDialog(this)
    }

    /**
     * Loads the latest waypoints, or, if [orderLoc] is set, those within 100 km of it sorted by distance.
     */
    private fun loadWaypoints() {
        val ctx = requireContext()
        val repo = WaypointRepository.getInstance(ctx)

        // The list is built on Dispatchers.IO, and the views are updated back on Main once
        // withContext returns.
        CoroutineScope(Dispatchers.Main).launch {
            val wps = withContext(Dispatchers.IO) {
                // All itemType "0" waypoints are loaded and filtered in memory. For example, one
                // at 99,500 is kept with "dist" 99500.0, while one at exactly 100000.0 is dropped
                // because the test is strict.
                orderLoc?.let {
                    val locAsGp = GeoPoint.fromLocation(it)
                    val sortedList = ArrayList<Waypoint>()

                    val src = repo.queryWaypoints("itemType=?", arrayOf("0"))
                    src.forEach { wp ->
                        val dist = store.distanceBetweenPoints(locAsGp, wp.geoPoint)
                        if (dist < 100000.0) {
                            // This extra drives the ExtraValueComparator sort below. The adapter
                            // also reads it to fill the count line.
                            wp.setExtra("dist", dist)
                            sortedList.add(wp)
                        }
                    }

                    sortedList.sortWith(ItemComparators.ExtraValueComparator("dist"))
                    sortedList.take(wpLimit)
                } ?: repo.queryWaypoints("itemType=?", arrayOf("0"), "_id DESC", wpLimit.toString())
            }

            // The progress view is hidden whether or not any waypoints were found.
            containerProgress.visibility = View.GONE

            // getContext returns null if the fragment was detached while loading, and then nothing
            // is bound.
            val fragCtx = getContext()
            if (fragCtx != null) {
                // With an empty result, the recycler gets no adapter and only the title changes.
                if (wps.isNotEmpty()) {
                    recyclerView.adapter = WaypointAdapter(fragCtx, layoutInflater, wps) { wp ->
                        activity?.let {
                            // If the activity is not the type that mode expects, or mode is
                            // neither 0 nor 1, nothing is delivered, but the picker still closes.
                            if (mode == 0) {
                                if (it is TrackingServiceActivity) {
                                    it.addWayPoint(wp)
                                }
                            } else if (mode == 1) {
                                if (it is ExportScheduler) {
                                    it.requestExport(ExportListener.ExportType.WAYPOINT, reqCode, wp.id)
                                }
                            }
                            closePicker()
                        }
                    }
                } else {
                    tvTitle.setText(R.string.lbl_no_wps_found_in_area)
                }
            }
        }
    }

    companion object {

    }

    /**
     * Rows are filled in bindItem: line1 gets the time, line2 the name, line3 the description,
     * line4 the stored distance, and cnt the distance from orderLoc.
     */
    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val name: TextView = itemView.findViewById(R.id.line1)
        val note: TextView = itemView.findViewById(R.id.line2)
        val dist: TextView = itemView.findViewById(R.id.line3)
        val extra: TextView = itemView.findViewById(R.id.line4)
        val count: TextView = itemView.findViewById(R.id.cnt)
    }

    private class WaypointAdapter(
            private val ctx: Context,
            private val inflater: LayoutInflater,
            private val waypoints: List<Waypoint>,
            private val callback: (wp: Waypoint) -> Unit) : RecyclerView.Adapter<WaypointViewHolder>() {

        /**
         * Each adapter creates its own formatter, repository handle, icon lookup and photo cache
         * from ctx.
         */
        private val formatter = DistanceFormatter()
        private val db = WaypointRepository.getInstance(ctx)
        private val mapIcons = MapIcons(ctx)
        private val photoCache = BitmapLruCache(ctx)

        /**
         * Returns true only when the waypoint's first photo file exists and the cache holds a
         * bitmap under the waypoint id as a string. Otherwise it returns false, and bindItem falls
         * back to the map icon.
         */
        private fun bindPhoto(wp: Waypoint, imgView: ImageView): Boolean {
            val photos = db.getPhotos(wp.id)
            if (photos.isNotEmpty()) {
                val first = photos.first()
                val photoFile = File(first.filePath)
                Logger.i("${wp.name} : containsPhoto $photoFile")
                if (photoFile.exists()) {
                    val bmp = photoCache.get(wp.id.toString())
                    if (bmp != null) {
                        imgView.setImageBitmap(bmp)
                        return true
                    }
                }
            }
            return false
        }

        private fun bindItem(holder: WaypointViewHolder, position: Int) {
            val wp = waypoints[position]

            val photoSet = bindPhoto(wp, holder.icon)
            if (!photoSet) {
                // If getIcon returns null, setImageResource is not called here.
                val mapIcon = mapIcons.getIcon(wp.iconId)
                mapIcon?.let {
                    holder.icon.setImageResource(it.resId)
                }
            }

            holder.name.setText(DateFormatHelper.format(wp.time))
            holder.note.text = wp.name
            val comment = wp.description
            // A null or blank description hides line3, and any other description makes it visible
            // again. Recycled holders therefore never keep a stale visibility.
            if (comment == null || comment.isBlank()) {
                holder.dist.visibility = View.GONE
            } else {
                holder.dist.visibility = View.VISIBLE
                holder.dist.text = comment
            }

            if (wp.hasDistance()) {
                // Builds text like "<lbl_distance>: <formatted>", using DistanceUnits.convert on
                // wp.distance.
                holder.extra.text = StringBuilder(ctx.getString(R.string.lbl_distance)).append(": ").append(DistanceUnits.convert(wp.distance, formatter).format(ctx)).toString()
                holder.extra.visibility = View.VISIBLE
            } else {
                holder.extra.visibility = View.GONE
            }

            // Only the orderLoc path sets "dist", so the cnt line appears only for distance-sorted
            // lists.
            if (wp.hasExtra("dist")) {
                holder.count.text = ctx.getString(R.string.lbl_dist_km_from_geopos, DistanceUnits.convertDistance(wp.getExtra("dist") as Double, formatter).format(ctx))
                holder.count.visibility = View.VISIBLE
            } else {
                holder.count.visibility = View.GONE
            }

            // The listener is replaced on every bind, so a recycled holder reports the waypoint
            // currently bound to it.
            holder.itemView.setOnClickListener {
                callback(wp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val view = inflater.inflate(R.layout.waypoint_item, parent, false)
            return WaypointViewHolder(view)
        }

        override fun getItemCount(): Int {
            // The list passed to the constructor is never changed here, so the count stays fixed
            // for the adapter's life.
            return waypoints.size
        }

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            bindItem(holder, position)
        }
    }
}
