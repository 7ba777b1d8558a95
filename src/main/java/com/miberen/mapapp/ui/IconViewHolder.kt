package com.miberen.mapapp.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R.id as ItemIds

/**
 * A view holder.
 */
class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up once when the holder is created; a layout lacking either id throws here.
     */
    val icon: ImageView = itemView.findViewById(ItemIds.icon)
    val container: View = itemView.findViewById(ItemIds.container)
}
