/*
 * Reads an optional location in onCreate, then onCreateView binds the views and calls loadRoutes.
 * loadRoutes queries RouteDatabase on the IO dispatcher and comes back to the main thread, where
 * it hides the progress view and either shows a "no routes" title or installs a RouteAdapter. The
 * adapter binds one RouteInfo per row, shows the "dist" extra when present and reports row taps
 * through a callback. The two buttons and a handled row tap all close the dialog through
 * DialogHelper.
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
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.take
import com.miberen.mapapp.ItemComparators
import com.miberen.mapapp.R
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.TrackingServiceActivity
import fragments.BaseFragment
import model.RouteInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import waypoints.RouteDatabase

/**
 * Dialog content listing routes with itemType 0, either the newest ones or, given an "orderLoc"
 * argument, the ones nearest that location. Picking a route passes its id to a TrackingServiceActivity
 * host.
 */
class RouteListFragment : BaseFragment() {

    companion object

    private lateinit var titleView: TextView
    private lateinit var progressContainer: View
    private lateinit var recyclerView: RecyclerView
    private var location: Location? = null
    /**
     * Caps the rows in both modes: it is the query limit in newest-first mode and the cut-off
     * after ordering by distance.
     */
    private val pageSize = 25
    /**
     * Lazy, so a GeoDistance is created only when the location branch of loadRoutes first uses it.
     */
    private val model: GeoDistance by lazy { GeoDistance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // When "orderLoc" is absent or there are no arguments, location stays null and
            // loadRoutes falls back to newest-first.
            location = it.getParcelable("orderLoc") as Location?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val view = inflater.inflate(
            R.layout.routeListDialog,
            container,
            false
        )

        titleView = view.findViewById(R.id.tvTitle)
        progressContainer = view.findViewById(R.id.containerProgress)
        recyclerView = view.findViewById(R.id.recyclerView)

        val lm = LinearLayoutManager(ctx)
        recyclerView.layoutManager = lm
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, lm.orientation))
        // This call must come after the three lateinit views above are assigned, because the
        // coroutine writes to progressContainer, titleView and recyclerView.
        loadRoutes()

        view.findViewById<Button>(R.id.btnOpenRoutes).setOnClickListener(::onOpenRoutesClick)
        view.findViewById<Button>(R.id.btnClose).setOnClickListener(::onCloseClick)

        return view
    }

    private fun loadRoutes() {
        val ctx = requireContext()
        val db = RouteDatabase.getInstance(ctx) as RouteDatabase

        // The outer coroutine runs on the main dispatcher, so every view update after withContext
        // happens on the UI thread, while only the block inside withContext does database work.
        CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.IO) {
                val loc = location
                // without a location the newest routes are loaded, otherwise all routes are ordered by "dist"
                if (loc == null) {
                    db.queryRouteInfos("itemType=?", arrayOf("0"), "_id DESC", pageSize.toString())
                } else {
                    val l = mutableListOf<RouteInfo>()
                    // A null limit loads every type-0 route, because each one needs a distance
                    // before the nearest can be picked.
                    val usableRoutes = db.queryRouteInfos("itemType=?", arrayOf("0"), "_id DESC", null)
                    for (ri in usableRoutes) {
                        val wpColl = db.getRoutePoints(ri.id)
                        // A route with no stored points gets no distance and is left out of the
                        // results.
                        if (wpColl != null) {
                            ri.setExtra("dist", model.distanceToLocation(wpColl, loc))
                            l.add(ri)
                        }
                        l.sortWith(ItemComparators.ExtraValueComparator("dist"))
                    }
                    l.take(pageSize)
                }
            }
            // The progress view is hidden whether or not any routes were found.
            progressContainer.visibility = View.GONE

            // When the fragment is no longer attached, context is null and nothing is bound.
            context?.let { localCtx ->
                if (list.isEmpty()) {
                    // When the list is empty, the title text is replaced by the no-routes message
                    // and no adapter is set.
                    titleView.setText(R.string.noRoutes)
                } else {
                    // The click only acts when the host is a TrackingServiceActivity. In any other host,
                    // tapping a row does nothing.
                    recyclerView.adapter = RouteAdapter(localCtx, layoutInflater, list) { ri ->
                        val act = activity
                        if (act is TrackingServiceActivity) {
                            // The chosen route's id is handed to the host activity, and then the
                            // dialog closes.
                            act.updateInterval(ri.id)
                            navigateBack()
                        }
                    }
                }
            }
        }
    }

    private fun onOpenRoutesClick(v: View) {
        // Opens the full route list screen and closes this dialog at the same time.
        startActivity(Intent(activity, P2PRouteListFragmentActivity::class.java))
        navigateBack()
    }

    private fun onCloseClick(v: View) {
        navigateBack()
    }

    private fun navigateBack() {
        DialogHelper.closeDialog(this)
    }

    /**
     * Looks up the row's child views once per inflated row, so later binds reuse them.
     */
    private class RouteViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val descriptionView: TextView = v.findViewById(R.id.descriptionView)
        val nameView: TextView = v.findViewById(R.id.nameView)
        val typeView: TextView = v.findViewById(R.id.typeView)
        val lengthView: TextView = v.findViewById(R.id.lengthView)
        val distanceView: TextView = v.findViewById(R.id.distanceView)
    }

    private class RouteAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val routes: List<RouteInfo>,
        private val onItemClick: (ri: RouteInfo) -> Unit
    ) : RecyclerView.Adapter<RouteViewHolder>() {

        /**
         * A single formatter is shared by every row this adapter binds.
         */
        private val formatter = DistanceFormatter()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val itemView = inflater.inflate(R.layout.routeListItem, parent, false)
            return RouteViewHolder(itemView)
        }

        override fun getItemCount() = routes.size

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            val ri = routes[position]
            holder.descriptionView.text = DateFormatHelper.formatDateTime(ri.getTime())
            holder.nameView.text = ri.getName()
            val typ = ri.activity
            // The type label takes no space when the route has no activity text.
            if (typ.isNullOrBlank()) {
                holder.typeView.visibility = View.GONE
            } else {
                holder.typeView.text = typ
                holder.typeView.visibility = View.VISIBLE
            }
            // Only location mode sets "dist", so in newest-first mode every row hides the distance
            // view.
            if (ri.hasExtra("dist")) {
                val dist = ri.getExtra("dist")
                // The distance text is written only when the stored value is a Double.
                if (dist is Double) {
                    holder.distanceView.text = context.getString(R.string.distanceFormat, DistanceUnits.convertDistance(dist, formatter).format(context))
                }
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            val length = ri.getLength()
            holder.lengthView.text = DistanceUnits.convertDistance(length, formatter).format(context)

            // The listener is set again on every bind, so a recycled row reports the route it
            // currently shows.
            holder.itemView.setOnClickListener {
                onItemClick(ri)
            }
        }
    }
}
