package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import waypoints.LayerRepository

/**
 * A tab of the layer picker: the active base layers. A tap hands the layer to the map
 * ([LayerToggleHost.onLayerInfoSelected] for a base layer, [LayerToggleHost.onLayerSelected] with
 * the tab's category otherwise) and closes the picker when the map took it.
 */
open class LayerListTabFragment : BaseMapFragment<ArrayAdapter<String>>() {

    /** Which rows of the layers table the tab lists (overlay 2: a base layer that may also be an overlay). */
    protected open val selection = "overlay!=1 AND hidden=0"

    protected open val category = 0

    private var layers: List<LayerRepository.LayerInfo> = emptyList()
    private var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapActivity = activity as TileMapActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lv = ListView(inflater.context)
        lv.choiceMode = ListView.CHOICE_MODE_SINGLE
        lv.setOnItemClickListener { _, _, position, _ ->
            val host = activity as? LayerToggleHost
            // A base layer replaces the map's layer (onLayerInfoSelected); a layer of the other tabs
            // goes to the overlay state (onLayerSelected).
            val taken = if (category == 0) host?.onLayerInfoSelected(layers[position], position)
                else host?.onLayerSelected(layers[position], category)
            if (taken == true) dismissLayerToggleDelayed()
        }
        listView = lv
        initMap()
        return lv
    }

    override fun initMap() {
        val ctx = context ?: return
        layers = LayerRepository.getInstance(ctx).listLayers(selection, null)
        payload = ArrayAdapter(ctx, android.R.layout.simple_list_item_single_choice, layers.map { it.name ?: it.className })
        listView?.adapter = payload
    }

    override fun onMapAttached() {
        initMap()
    }
}

/** Second tab of the picker: the tile overlay layers (hillshading, sea marks, base layers set as overlay). */
open class TwoTabsLayerFragment : LayerListTabFragment() {
    override val selection = "overlay!=0 AND hidden=0"
    override val category = 1
}

/** Second tab ("Layers") of the three-tab picker: the same tile overlays; its third tab holds the map overlays. */
class ThreeTabsLayerFragment : TwoTabsLayerFragment()
