/*
 * Builds a horizontally scrolling RecyclerView of one category's map icons and reports the tapped
 * icon through a callback. All of the wiring happens in the constructor: the layout manager, the
 * icon list, the optional leading none entry, and the adapter's selection listener.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.MapIcons.MapIcon
import com.miberen.mapapp.MapIcons.MapIconCategory
import com.miberen.mapapp.R

/**
 * Helper class to get a horizontal strip of map icons ... to be used for ui interactions.
 */
class MapIconStrip(
        ctx: Context,
        recyclerView: RecyclerView,
        mapIconCategory: MapIconCategory,
        includeNone: Boolean,
        cb: (mapIcon: MapIcon) -> Unit) {

    private val adapter: MapIconAdapter

    init {
        recyclerView.layoutManager = LinearLayoutManager(ctx).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }

        val mapIcons = MapIcons(ctx)
        val icons = ArrayList<MapIcon>()
        // Types with no icon are skipped, so the strip may hold fewer entries than the category
        // has types.
        MapIcons.typesFor(mapIconCategory).forEach {
            val icon = mapIcons.iconFor(it)
            if (icon != null) {
                icons.add(icon)
            }
        }

        if (includeNone) {
            // It is inserted at index 0, so the none option always leads the strip.
            icons.add(0, MapIcon(ctx, -100, R.drawable.noneIcon))
        }

        adapter = MapIconAdapter(
                LayoutInflater.from(ctx),
                icons
        )

        adapter.setOnIconSelectedListener(object : MapIconAdapter.OnIconSelectedListener {
            override fun onIconSelected(mapIcon: MapIcon) {
                cb(mapIcon)
            }
        })
        recyclerView.adapter = adapter
    }

    companion object
}
