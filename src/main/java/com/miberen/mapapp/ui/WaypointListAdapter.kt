/*
 * Supplies list rows for waypoints: getView inflates or reuses a row through a ViewHolder, fills
 * it from a Waypoint and caches the formatted time, distance and coordinate strings. Pinned
 * waypoints show only their name, description, marker icon and cloud flag. Other waypoints also
 * show time and coordinates, an optional distance and elevation, and a photo thumbnail when one is
 * cached. Thumbnails load in the background: on a cache miss bindPhotoIcon calls loadThumbnail,
 * which marks the id in loadingIds, puts the bitmap in bitmapCache and calls notifyDataSetChanged,
 * so getView runs again and finds it.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.collection.LongSparseArray
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.MapIcons
import app.geo.BitmapLruCache
import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.Logger
import app.geo.PhotoHelper
import model.Waypoint
import waypoints.WaypointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Data Adapter for waypoints.
 *
 * @param ctx the context
 * @param inflater for inflating the layouts
 * @param layoutRes Layout resource ID for an entry
 * @param wayPoints the list of waypoints
 */
class WaypointListAdapter(
    private val ctx: Context,
    private val inflater: LayoutInflater,
    @LayoutRes private val layoutRes: Int,
    wayPoints: ArrayList<Waypoint>
) : IdItemAdapter<Waypoint>(ctx, wayPoints) {

    private var currentLocation: Location? = null

    /**
     * timeCache is keyed by the location timestamp, and the other two caches by waypoint id;
     * entries are only added in this class, never replaced.
     */
    private val timeCache = LongSparseArray<String>()
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()

    private val bitmapCache: BitmapLruCache = BitmapLruCache(ctx)
    private val formatter = CoordFormatProvider.createFromDefaultPrefs(ctx)

    private val iconProvider = MapIcons(ctx)
    private val distanceFormat = DistanceFormatter()
    /**
     * Runs on the main dispatcher, so the code after withContext in loadThumbnail resumes on the
     * main thread, where the cache and notifyDataSetChanged are touched.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val photoRepository = WaypointRepository.getInstance(ctx)
    /**
     * Holds the ids whose thumbnail is being loaded; while an id is here, bindPhotoIcon returns
     * early and no second load starts.
     */
    private val loadingIds = HashSet<Long>()

    /**
     * Data adapter for the list-view showing waypoints.
     *
     * @param ctx the context
     * @param inflater for inflating the layouts
     * @param wayPoints the list of waypoints
     */
    constructor(
        ctx: Context,
        inflater: LayoutInflater,
        wayPoints: ArrayList<Waypoint>
    ) : this(ctx, inflater, R.layout.waypointListItem, wayPoints)

    // use ViewHolder pattern
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val result: View
        val holder: ViewHolder

        // Items must be Waypoint instances, or this cast throws.
        val waypoint = getItem(position) as Waypoint

        val loc = waypoint.getLocation()

        // Rows are recycled, so every branch below sets each view's content or visibility again;
        // otherwise a reused row would keep the previous waypoint's values.
        if (null == convertView) {
            holder = ViewHolder()

            result = inflater.inflate(layoutRes, parent, false)

            holder.icon = result.findViewById(R.id.icon)
            holder.name = result.findViewById(R.id.name)
            holder.desc = result.findViewById(R.id.desc)
            holder.time = result.findViewById(R.id.time)
            holder.dist = result.findViewById(R.id.dist)
            holder.coord = result.findViewById(R.id.coord)
            holder.elev = result.findViewById(R.id.elev)
            holder.iconCloud = result.findViewById(R.id.iconCloud)
            result.tag = holder
        } else {
            result = convertView
            holder = convertView.tag as ViewHolder
        }

        holder.name.text = waypoint.name

        val isPwp = waypoint.isPinned

        // icon handling
        var useMarkerIcon = false
        if (isPwp) {
            useMarkerIcon = true
            holder.icon.setImageResource(R.drawable.pinnedWaypoint)
            // if a listener is set, add the onClickListener for the icon
            if (null != getListener()) {
                // The listener is looked up again at click time, so if it is replaced later, the
                // new one is called.
                holder.icon.setOnClickListener { _ ->
                    getListener()?.onResult(waypoint)
                }
            }
        } else if (!bindPhotoIcon(waypoint, holder.icon)) {
            val mi = iconProvider.getIcon(waypoint.iconId)
            if (null != mi) {
                holder.icon.setImageResource(mi.resId)
            } else {
                holder.icon.setImageDrawable(null)
            }
        }

        // remove the icon click-listener for older convertView results.
        if (!useMarkerIcon) {
            // Only the pinned marker is clickable, and a recycled row from a pinned item would
            // otherwise keep its listener.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        if (!isPwp) {
            val timestamp = loc.time
            // Rows with the same timestamp share one cached string.
            var timeStr = timeCache[timestamp]
            if (null == timeStr) {
                timeStr = DateFormatHelper.DurationFormatter.format(timestamp)
                timeCache.put(timestamp, timeStr)
            }
            holder.time.text = timeStr
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        val desc = waypoint.description
        if (null != desc && desc.isNotBlank()) {
            holder.desc.text = desc
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        val ctx = context.applicationContext
        // The distance row appears only once a current location is set. Its text comes from the
        // waypoint's length extra, which must be a Float or the cast throws. With no extra and no
        // cached string, the text is set to null.
        if (!isPwp && null != currentLocation) {
            var distStr = distanceCache[waypoint.id]
            if (null == distStr && null != waypoint.getExtra("length")) {
                val wpLength = waypoint.getExtra("length") as Float
                val distUnits = DistanceUnits.fromLength(wpLength, distanceFormat)
                distStr = distUnits.format(ctx)
                distanceCache.put(waypoint.id, distStr)
            }
            holder.dist.text = distStr
            holder.dist.visibility = View.VISIBLE
        } else {
            holder.dist.visibility = View.GONE
        }

        if (!isPwp) {
            var coordStr = coordCache[waypoint.id]
            if (null == coordStr) {
                coordStr = formatter.formatLocationWithType(ctx, loc)
                coordCache.put(waypoint.id, coordStr)
            }
            holder.coord.text = coordStr
            holder.coord.visibility = View.VISIBLE
        } else {
            holder.coord.visibility = View.GONE
        }

        if (!isPwp && waypoint.hasElevation) {
            val sb = StringBuilder(context.getString(R.string.elevation))
            sb.append(": ")
            val distUnits = DistanceUnits.fromDistance(waypoint.elevation, distanceFormat)
            sb.append(distUnits.format(ctx))
            holder.elev.text = sb.toString()
            holder.elev.visibility = View.VISIBLE
        } else {
            holder.elev.visibility = View.GONE
        }

        // A globalId of -1 hides the cloud icon; any other value shows it.
        holder.iconCloud.visibility =
            if (waypoint.globalId == -1L) View.GONE else View.VISIBLE

        return result
    }

    /**
     * Set the current location.
     *
     * @param location The current location.
     */
    fun setCurrentLocation(location: Location?) {
        currentLocation = location
    }

    private fun bindPhotoIcon(wp: Waypoint, view: ImageView): Boolean {
        // Returns true only when a cached thumbnail was set on the view. Only the first photo is
        // used, and its file must exist; if the file is missing, the map icon is shown.
        val isLoading = loadingIds.contains(wp.id)
        if (isLoading) {
            return false
        }

        var showedPhotoIcon = false
        val wpPhotos = photoRepository.getPhotos(wp.id)
        if (wpPhotos.isNotEmpty()) {
            val wpPhoto = wpPhotos.first()
            val file = File(wpPhoto.filePath)
            Logger.i("${wp.name} : containsPhoto $file")
            if (file.exists()) {
                val key = wp.id.toString()
                val bitmap = bitmapCache[key]
                // On a miss the load starts and false is returned; the row is redrawn after the
                // load adds the bitmap.
                if (null == bitmap) {
                    view.tag = wp.id
                    loadThumbnail(ctx, wp.id, file, bitmapCache)
                } else {
                    view.setImageBitmap(bitmap)
                    showedPhotoIcon = true
                }
            }
        }
        return showedPhotoIcon
    }

    /**
     * Tries to load a thumbnail and adds it to the cache.
     */
    private fun loadThumbnail(ctx: Context, wpID: Long, file: File, cache: BitmapLruCache) {
        synchronized(loadingIds) {
            loadingIds.add(wpID)
        }
        // If getThumbnail returns null, nothing is cached or redrawn, but the id is still cleared,
        // so a later getView tries again.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                PhotoHelper.getThumbnail(ctx, file, "thumb_wp_", DimensionHelper.getPixelSize(ctx))
            }
            if (null != bitmap) {
                cache.put(wpID.toString(), bitmap)
                // Redraws the whole list; the next getView for this waypoint finds the bitmap
                // under its id string.
                notifyDataSetChanged()
            }
            synchronized(loadingIds) {
                loadingIds.remove(wpID)
            }
        }

    }
}
