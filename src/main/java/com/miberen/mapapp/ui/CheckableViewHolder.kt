/*
 * Base RecyclerView holder that passes each checked-state change to a subclass hook, then stores
 * the new state.
 */
package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CheckableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    protected abstract fun onCheckedChanged(checked: Boolean)
    private var checked = false

    fun setChecked(checked: Boolean) {
        onCheckedChanged(checked)
        this.checked = checked
    }
}
