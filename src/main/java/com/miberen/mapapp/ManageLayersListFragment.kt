package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import waypoints.LayerRepository

/**
 * The list of map layers; a tap reports the layer to the host ([Listener]). A [Filter] narrows
 * the list to active, user-added and/or overlay layers.
 */
class ManageLayersListFragment : ListFragment() {

    interface Listener {
        fun onLayerSelected(layerId: Long)
    }

    /** The three options of the filter dialog, in its order: active, user-added, overlay. */
    class Filter {
        var first = false
        var second = false
        var third = false

        fun isActive() = first || second || third

        /** The chosen options' names, comma separated. */
        fun describe(ctx: Context): String {
            val names = ArrayList<String>()
            if (first) names.add(ctx.getString(R.string.firstFilterOption))
            if (second) names.add(ctx.getString(R.string.secondFilterOption))
            if (third) names.add(ctx.getString(R.string.thirdFilterOption))
            return names.joinToString(", ")
        }

        /** The layers-table condition of the chosen options (all must hold). */
        fun selection(): String? {
            val parts = ArrayList<String>()
            if (first) parts.add("hidden=0")
            if (second) parts.add("user_defined=1")
            if (third) parts.add("overlay=1")
            return if (parts.isEmpty()) null else parts.joinToString(" AND ")
        }
    }

    private var filter: Filter? = null
    private var layers: List<LayerRepository.LayerInfo> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        reload()
    }

    fun currentFilter(): Filter? = filter

    fun applyFilter(f: Filter) {
        filter = f
        reload()
    }

    /** Reads the layers again (after a layer was changed or deleted). */
    fun reload() {
        val ctx = context ?: return
        layers = LayerRepository.getInstance(ctx).listLayers(filter?.selection(), null)
        listAdapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_activated_1,
            layers.map { it.name ?: it.className })
    }

    /** Marks the layer with the id in the list. */
    fun setSelectedLayer(layerId: Long) {
        val pos = layers.indexOfFirst { it.id == layerId }
        if (pos >= 0) listView.setItemChecked(pos, true)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        (activity as? Listener)?.onLayerSelected(layers[position].id)
    }
}
