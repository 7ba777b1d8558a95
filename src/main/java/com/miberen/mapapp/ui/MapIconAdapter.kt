/*
 * Shows map icons in a RecyclerView and keeps one selection, tracked by icon id. A click calls
 * selectIcon, which records the new id and position, asks the RecyclerView to rebind the
 * previously selected row and the new one, then tells the optional listener. onBindViewHolder
 * shows a row's container only when that row's icon id matches the stored id.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.miberen.mapapp.MapIcons.MapIcon

import com.miberen.mapapp.R

/**
 * Adapter class for selecting a map icon.
 *
 * @param inflater the [LayoutInflater] to use.
 * @param icons list of [MapIcon] items to show.
 * @param listener the [OnIconSelectedListener] to use.
 */
class MapIconAdapter(
    private val inflater: LayoutInflater,
    private val icons: List<MapIcon>,
    private var listener: OnIconSelectedListener? = null
) : RecyclerView.Adapter<IconViewHolder>() {

    /**
     * The value -1 means no selection. selectedId decides which row shows its container, and
     * selectedPosition records which row to redraw when the selection moves.
     */
    private var selectedId: Int = -1
    private var selectedPosition: Int = -1

    private fun selectIcon(holder: IconViewHolder, mapIcon: MapIcon, view: View) {
        // Read at click time, because the holder may have been rebound to another position since
        // the listener was attached.
        val position = holder.absoluteAdapterPosition
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition)
        } else if (selectedId != -1) {
            notifyDataSetChanged()
        }
        selectedId = mapIcon.id
        notifyItemChanged(position)
        selectedPosition = position

        // Called only after the selection state is updated and the redraws are requested.
        listener?.onIconSelected(mapIcon)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val mapIcon = icons[position]

        val container = holder.container
        holder.icon.setImageResource(mapIcon.resId)

        container.visibility = if (mapIcon.id == selectedId) View.VISIBLE else View.GONE
        holder.icon.setOnClickListener { selectIcon(holder, mapIcon, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val v = inflater.inflate(R.layout.listitem_map_icon, parent, false)
        return IconViewHolder(v)
    }

    fun setOnIconSelectedListener(listener: OnIconSelectedListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = icons.size

    interface OnIconSelectedListener {

        fun onIconSelected(mapIcon: MapIcon)
    }
}
