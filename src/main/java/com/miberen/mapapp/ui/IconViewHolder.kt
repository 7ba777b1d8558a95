/*
 * Holds one list row's icon image and its container view, looked up once when the holder is
 * created.
 */
package com.miberen.mapapp.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R

/**
 * A view holder.
 */
class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val container: View = itemView.findViewById(R.id.container)
}
