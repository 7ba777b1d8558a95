/*
 * Binds LocationEntry rows for a list view and reuses row views through a holder stored in the
 * tag. Each row shows or hides its time, distance and coordinate depending on whether the entry is
 * marked. Formatted strings are kept in three LongSparseArray caches that nothing in this class
 * clears. Taps on a marked entry's icon go to the listener inherited from IdItemAdapter.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.LocationEntry
import com.miberen.mapapp.R
import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits

/**
 * Adapter showing a list of [LocationEntry].
 */
class ShapeInfoListAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val itemLayout: Int,
        shapeInfos: ArrayList<LocationEntry>
) : IdItemAdapter<LocationEntry>(ctx) {

    /**
     * While this is null, every row hides its distance.
     */
    private var location: Location? = null

    fun setLocation(loc: Location) {
        location = loc
    }

    /**
     * This cache is keyed by timestamp, so entries that share a timestamp share one string.
     */
    private val timeCache = LongSparseArray<String>()
    /**
     * This cache is keyed by id, so a string stays cached even if the entry's length extra later
     * changes.
     */
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()

    private val coordFormatter = CoordFormatProvider.createFromDefaultPrefs(ctx)
    private val unitFormatter = DistanceFormatter()

    init {
        // The entries go into the base ArrayAdapter's storage, so the id lookups in IdItemAdapter
        // see them.
        addAll(shapeInfos)
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var v = view
        // A null view means there is no recycled row: inflate one and keep its child views in a
        // tag holder, so later binds skip findViewById.
        if (v == null) {
            v = inflater.inflate(itemLayout, parent, false)
            holder = ViewHolder().apply {
                icon = v!!.findViewById<View>(R.id.back_btn) as ImageView
                name = v.findViewById<View>(R.id.tvName) as TextView
                desc = v.findViewById<View>(R.id.actionmode_desc) as TextView
                time = v.findViewById<View>(R.id.tvTime) as TextView
                dist = v.findViewById<View>(R.id.tvDistance) as TextView
                coord = v.findViewById<View>(R.id.tvCoord) as TextView
                iconCloud = v.findViewById<View>(R.id.iconCloud) as ImageView
            }

            v.tag = holder
        } else {
            holder = v.tag as ViewHolder
        }

        val shapeInfo = getItem(i)
        if (shapeInfo != null) {
            // name
            holder.name.text = shapeInfo.name

            // icon
            val isWaypoint = shapeInfo.isMarked
            if (isWaypoint) {
                holder.icon.setImageResource(R.drawable.iconMarked)

                // The handler is attached only if a listener exists at bind time.
                if(getListener() != null) {
                    holder.icon.setOnClickListener {
                        onIconClicked(this@ShapeInfoListAdapter, shapeInfo, it)
                    }
                }

            } else {
                // A recycled row may still carry the click handler of a marked entry, so it is
                // cleared here.
                holder.icon.setOnClickListener(null)
                holder.icon.isClickable = false
            }

            // time
            if (!isWaypoint) {
                val millis = shapeInfo.timestamp
                var timeStr = this.timeCache.get(millis)
                if (timeStr == null) {
                    timeStr = DateFormatHelper.DurationFormatter.format(millis)
                    this.timeCache.put(millis, timeStr)
                }
                holder.time.text = timeStr
                holder.time.visibility = View.VISIBLE
            } else {
                holder.time.visibility = View.GONE
            }

            // description
            val desc = shapeInfo.description
            if (desc != null && !desc.isBlank()) {
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = desc
            } else {
                holder.desc.visibility = View.GONE
            }

            // distance
            val ctx = context.applicationContext
            // Distance shows only for unmarked entries once a location is set; the text comes from
            // the entry's length extra.
            if (!isWaypoint && location != null) {
                val id = shapeInfo.id
                var distance: String? = this.distanceCache.get(id)
                // With no cached value and no length extra, the text is null, so the view is
                // visible but empty.
                if (distance == null && shapeInfo.getExtra("length") != null) {
                    val l = shapeInfo.getExtra("length") as Float
                    distance = DistanceUnits.convertDistance(l, unitFormatter).format(ctx)
                    this.distanceCache.put(id, distance)
                }
                holder.dist.text = distance
                holder.dist.visibility = View.VISIBLE
            } else {
                holder.dist.visibility = View.GONE
            }

            // coordinate
            if (!isWaypoint) {
                val id = shapeInfo.id
                var coordStr = this.coordCache.get(id)
                // An entry without a location leaves coordStr null, giving an empty but visible
                // coordinate view.
                if (coordStr == null && shapeInfo.location != null) {
                    coordStr = coordFormatter.formatLocationWithType(ctx, shapeInfo.location!!)
                    this.coordCache.put(id, coordStr)
                }
                holder.coord.text = coordStr
                holder.coord.visibility = View.VISIBLE
            } else {
                holder.coord.visibility = View.GONE
            }

            // shape is synced if a global id is available
            holder.iconCloud.visibility = if(shapeInfo.globalId == -1L) View.GONE else View.VISIBLE
        }

        return v!!
    }

    /**
     * Passes the tapped entry to the adapter's ResultCallback and does nothing when none is set.
     */
    private fun onIconClicked(adapter: ShapeInfoListAdapter, entry: LocationEntry, v: View) {
        val listener = adapter.getListener()
        listener?.onResult(entry)
    }

    /**
     * Holds references to a row's child views, filled once at inflation and stored in the row's
     * tag.
     */
    inner class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var iconCloud: ImageView
    }
}
