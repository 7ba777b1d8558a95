/*
 * Binds Track items to recycled list rows, keeping each row's child views in a ViewHolder stored
 * as the row's tag. getView takes one of two paths. A track-creator entry gets a fixed icon,
 * description and click handler. A regular track gets a thumbnail, date, duration, length, point
 * count, distance label and cloud marker. Date and distance strings are cached in two
 * LongSparseArrays for the adapter's lifetime, and distance labels appear only after setLocation
 * has been given a non-null location.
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
import androidx.core.content.ContextCompat

import com.miberen.mapapp.R
import com.miberen.mapapp.ThumbnailLoader

import model.Track

import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits as UnitFormat

import org.apache.commons.lang3.StringUtils

import java.util.ArrayList

/**
 * Adapter class for showing tracks in a list.
 *
 * @param ctx app context
 * @param inflater the Layout inflater to use
 * @param tracks the tracks
 */
class TrackListAdapter(
    ctx: Context, private val inflater: LayoutInflater, tracks: ArrayList<Track>
) : IdItemAdapter<Track>(ctx, tracks) {

    /**
     * Only checked for null in getView: a non-null value makes the distance label visible, but the
     * label text comes from the track's "length" attribute, not from this location.
     */
    private var lastLocation: Location? = null

    /**
     * Formatted date strings keyed by the track's time value, so tracks with the same time share
     * one entry.
     */
    private val nameCache = LongSparseArray<String>()

    /**
     * Distance label strings keyed by track id; once a label is stored it is reused and not
     * rebuilt.
     */
    private val lengthCache = LongSparseArray<String>()

    private val distanceUnits = DistanceFormatter()

    /**
     * On a successful result the whole list is refreshed, which reruns getView so each row asks
     * the loader for its thumbnail again.
     */
    private val thumbnailLoader =
        ThumbnailLoader(ctx) { result: Boolean, _: Int -> if (result) notifyDataSetChanged() }

    fun setLocation(location: Location?) {
        lastLocation = location
    }

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var time: TextView
        lateinit var activity: TextView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var duration: TextView
        lateinit var length: TextView
        lateinit var points: TextView
        lateinit var distance: TextView
        lateinit var iconCloud: ImageView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val ctx = context
        var v: View
        val holder: ViewHolder

        // A null convertView means there is no row to reuse: one is inflated and its child views
        // are cached in a ViewHolder set as the tag, which the else branch reads back.
        if (convertView == null) {
            v = inflater.inflate(R.layout.listitem_track, parent, false)

            holder = ViewHolder()
            holder.icon = v.findViewById(R.id.iv_icon)
            holder.time = v.findViewById(R.id.tv_date)
            holder.activity = v.findViewById(R.id.tv_activity)
            holder.name = v.findViewById(R.id.tv_name)
            holder.desc = v.findViewById(R.id.tv_description)
            holder.duration = v.findViewById(R.id.tv_duration)
            holder.length = v.findViewById(R.id.tv_length)
            holder.points = v.findViewById(R.id.tv_points)
            holder.distance = v.findViewById(R.id.tv_distance)
            holder.iconCloud = v.findViewById(R.id.iv_icon_cloud)

            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        val item = getItem(position) as Track

        holder.name.text = item.name

        if (item.isTrackCreator) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_track_creator))
            holder.icon.visibility = View.VISIBLE

            holder.desc.setText(R.string.track_creator_description)
            holder.desc.visibility = View.VISIBLE

            holder.distance.visibility = View.GONE
            holder.points.visibility = View.GONE
            holder.iconCloud.visibility = View.GONE
            // The click handler is attached only when a listener exists, and the !! in
            // onIconCloudClick relies on that check.
            if (listener != null) {
                holder.icon.setOnClickListener { onIconCloudClick(this, item, it) }
            }
        } else {
            // Clears any handler left from a track-creator row this recycled view showed before;
            // when getThumbnail returns null the icon is hidden.
            holder.icon.setOnClickListener(null)
            val thumb = thumbnailLoader.getThumbnail(ctx, item.id, holder.icon)
            holder.icon.visibility = if (thumb != null) {
                holder.icon.setImageBitmap(thumb)
                View.VISIBLE
            } else View.GONE

            var date = nameCache.get(item.time, null)
            if (date == null) {
                date = DateFormatHelper.formatDate(item.time)
                nameCache.put(item.time, date)
            }

            holder.time.text = date

            holder.activity.text = item.activity

            if (!StringUtils.isEmpty(item.desc)) {
                holder.desc.text = item.desc
                holder.desc.visibility = View.VISIBLE
            } else holder.desc.visibility = View.GONE

            if (!item.isRecording) {
                holder.duration.text = UnitFormat.formatDuration(item.duration)
            } else holder.duration.setText(R.string.recording)
            holder.length.text = ctx.getString(
                R.string.distance,
                UnitFormat.convertDistance(item.length, distanceUnits).format(ctx)
            )
            // Needs at least two points: a track with 1 point hides the label, while one with 5
            // points shows the plural text for 5.
            holder.points.visibility = if (!item.isTrackCreator && item.pointCount >= 2) {
                holder.points.text = context.resources.getQuantityString(
                    R.plurals.msg_track_x_points, item.pointCount, item.pointCount
                )
                View.VISIBLE
            } else View.GONE
            holder.distance.visibility = if (lastLocation != null) {
                // the label is cached per track id
                var distanceToTrack = lengthCache[item.id]
                // With no cached label and no "length" attribute, distanceToTrack stays null and
                // the view is still shown, with null text.
                if (distanceToTrack == null && item.getAttribute("length") != null) {
                    val dist = item.getAttribute("length") as Float
                    distanceToTrack = "${context.getString(R.string.distance2)}: ${
                        UnitFormat.convertDistance(dist, distanceUnits).format(ctx)
                    }"
                    lengthCache.put(item.id, distanceToTrack)
                }
                holder.distance.text = distanceToTrack
                View.VISIBLE
            } else View.GONE

            holder.iconCloud.visibility = if (item.cloudId != -1L) View.VISIBLE else View.GONE
        }

        // Applied after both branches because rows are recycled: a row that last showed a regular
        // track must hide these four views, and the reverse.
        val vis = if (item.isTrackCreator) View.GONE else View.VISIBLE
        holder.time.visibility = vis
        holder.activity.visibility = vis
        holder.duration.visibility = vis
        holder.length.visibility = vis

        return v
    }

    /**
     * Passes the tapped track to the adapter's listener's onResult.
     */
    private fun onIconCloudClick(adapter: TrackListAdapter, track: Track, view: View) {
        adapter.listener!!.onResult(track)
    }
}
