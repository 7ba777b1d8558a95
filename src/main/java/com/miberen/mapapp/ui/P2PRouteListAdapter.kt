/*
 * Binds route entries into list rows, reusing each row's child views through a ViewHolder stored
 * in the view tag. Placeholder routes get a fixed image and text and a clickable icon. Real routes
 * show a loaded icon, length, duration, point count, source and instruction count, and a distance
 * line once a location has been set. Formatted duration and distance strings are cached between
 * binds. The thumbnail loader's callback calls notifyDataSetChanged, which re-runs getView so rows
 * pick up icons that finish loading.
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
import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import model.RouteInfo
import com.miberen.mapapp.R.drawable as DrawableIds
import com.miberen.mapapp.R
import com.miberen.mapapp.R.plurals as MessageResourceIds
import com.miberen.mapapp.ThumbnailLoader

class P2PRouteListAdapter(context: Context, private val inflater: LayoutInflater) : IdItemAdapter<RouteInfo?> (context) {

    /**
     * Formatted duration text keyed by the route's time value, so routes with equal durations
     * share one string.
     */
    private val sourceCache = LongSparseArray<String>()
    /**
     * Distance label keyed by route id; entries are only added here, so a route's label is built
     * once and reused on later binds.
     */
    private val lengthCache = LongSparseArray<String>()
    private val unitFormatter = DistanceFormatter()
    /**
     * When the loader reports that a repaint is needed, the whole list is invalidated so visible
     * rows rebind with the new icon.
     */
    private val iconLoader =
        ThumbnailLoader(context) { needsRepaint, resLdrId ->
            if (needsRepaint) {
                notifyDataSetChanged()
            }
        }

    /**
     * Only checked for null: setting any location turns on the distance line, and its coordinates
     * are not read here.
     */
    private var lastLocation: Location? = null

    /**
     * Replaces all content under the adapter's lock; a null list leaves the adapter empty.
     */
    @Synchronized
    fun setItems(items: ArrayList<RouteInfo>?) {
        clear()
        if (items != null) {
            addAll(items)
        }
    }

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var iconCloud: ImageView
        lateinit var tvName: TextView
        lateinit var tvDesc: TextView
        lateinit var tvRouteSource: TextView
        lateinit var tvLength: TextView
        lateinit var tvTime: TextView
        lateinit var tvPoints: TextView
        lateinit var tvDistance: TextView
    }

    override fun getView(posIdx: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val vh: ViewHolder
        // A new row is inflated and its views are looked up once; a recycled row must carry a
        // ViewHolder tag, because the cast on reuse assumes one.
        if (convertView == null) {
            v = inflater.inflate(R.layout.p2pRouteListItem, parent, false)
            vh = ViewHolder()
            vh.icon = v.findViewById(R.id.icon)
            vh.tvName = v.findViewById(R.id.tvName)
            vh.tvDesc = v.findViewById(R.id.tvDesc)
            vh.tvRouteSource = v.findViewById(R.id.tvRouteSource)
            vh.tvLength = v.findViewById(R.id.tvLength)
            vh.tvTime = v.findViewById(R.id.tvTime)
            vh.tvPoints = v.findViewById(R.id.tvPoints)
            vh.tvDistance = v.findViewById(R.id.tvDistance)
            vh.iconCloud = v.findViewById(R.id.iconCloud)
            v.tag = vh
        } else {
            v = convertView
            vh = v.tag as ViewHolder
        }

        // A null item leaves the row as inflated or as last bound.
        getItem(posIdx)?.apply {

            vh.tvName.text = name
            // Clears any listener left from a placeholder row that used this recycled view.
            vh.icon.setOnClickListener(null)

            if (isPlaceholder) {
                vh.icon.setImageResource(DrawableIds.routePlaceholder)
                vh.tvLength.visibility = View.GONE
                vh.tvTime.visibility = View.GONE
                vh.tvPoints.visibility = View.GONE
                vh.tvDesc.setText(R.string.routePlaceholderDesc)
                vh.tvDesc.visibility = View.VISIBLE
                vh.tvDistance.visibility = View.GONE

                // The icon is made clickable only when a listener exists, because onRouteIconClick
                // dereferences it with !!.
                if (getListener() != null) {
                    vh.icon.setOnClickListener { onRouteIconClick(this) }
                }

            } else {
                vh.icon.setImageBitmap(iconLoader.loadIcon(context, id, vh.icon))
                if (description.isNullOrBlank()) {
                    vh.tvDesc.visibility = View.GONE
                } else {
                    vh.tvDesc.text = description
                    vh.tvDesc.visibility = View.VISIBLE
                }

                vh.tvLength.text = DistanceUnits.toDistance(length, unitFormatter).format(context)
                vh.tvLength.visibility = View.VISIBLE

                // Looks up the duration text by time and formats it only on a cache miss.
                var tmp: String? = sourceCache[time]
                if (tmp == null) {
                    tmp = DateFormatHelper.DurationFormatter.format(time)
                    sourceCache.put(time, tmp)
                }
                vh.tvTime.text = tmp
                vh.tvTime.visibility = View.VISIBLE

                // Chooses the plural form from pointCount, which also fills the placeholder.
                vh.tvPoints.text = context.resources.getQuantityString(MessageResourceIds.points, pointCount, pointCount)
                vh.tvPoints.visibility = View.VISIBLE

                // For example, source 1 with 12 instructions gives "GH instr.: 12"; any other
                // source gives "instr.: 12".
                vh.tvRouteSource.text = if (source == 1) "GH " else ""
                vh.tvRouteSource.append("instr.: " + instructionCount)
                vh.tvPoints.visibility = View.VISIBLE

                // Without a location, tvDistance keeps whatever visibility the recycled row had.
                // If there is no cached label and no "length" extra, tmp stays null and the line
                // is shown empty.
                if (lastLocation != null) {
                    tmp = lengthCache[id]
                    if (tmp == null && getExtra("length") != null) {
                        // The cast assumes the "length" extra holds a Float.
                        val floatVal = (getExtra("length") as Float)
                        tmp = context.getString(R.string.distance) + ": " + DistanceUnits.toDistance(floatVal, unitFormatter).format(context)
                        lengthCache.put(id, tmp)
                    }
                    vh.tvDistance.text = tmp
                    vh.tvDistance.visibility = View.VISIBLE
                }
            }
            // The cloud marker is shown for every cloudId except -1.
            vh.iconCloud.visibility = if (cloudId == -1L) View.GONE else View.VISIBLE
        }

        return v
    }

    fun setLocation(loc: Location) {
        lastLocation = loc
    }


    /**
     * Reached only from icons wired when a listener was present at bind time.
     */
    private fun onRouteIconClick(route: RouteInfo) {
        getListener()!!.onResult(route)
    }
}
