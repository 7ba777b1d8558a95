package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import model.GeoPoint
import waypoints.LayerRepository

/**
 * Two map layers one above the other: each half has a layer picker; a newly picked layer opens
 * at the centre and zoom level the other half shows, so the same place can be compared.
 */
class CompareMapsActivity : BaseToolbarActivity() {

    private val previews = arrayOfNulls<TileMapPreviewFragment>(2)
    private var layers: List<LayerRepository.LayerInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.compareMaps)
        layers = LayerRepository.getInstance(this).listLayers("overlay=0", null)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (half in 0..1) {
            val spinner = Spinner(this)
            spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                layers.map { it.name ?: it.className })
            val container = FrameLayout(this).apply { id = View.generateViewId() }
            root.addView(spinner)
            root.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            val f = TileMapPreviewFragment()
            previews[half] = f
            supportFragmentManager.beginTransaction().add(container.id, f).commitNow()
            if (layers.size > half) spinner.setSelection(half)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    showLayer(half, layers[position].id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        setContentView(root)
    }

    /** Opens the layer in one half at the other half's view (or 0,0 at the layer's lowest zoom). */
    private fun showLayer(half: Int, layerId: Long) {
        val f = previews[half] ?: return
        val layer = LayerRepository.getInstance(this).getTiledMapLayer(this, layerId) ?: return
        val other = previews[1 - half]
        val shown = other?.takeIf { it.isAdded && it.view != null && it.getMapView().getTiledMapLayer() != null }
        val center = shown?.getMapView()?.getMapCenter(GeoPoint()) ?: GeoPoint(0.0, 0.0)
        val zoom = shown?.getMapView()?.getZoomLevel() ?: layer.getMinZoomLevel()
        f.initMap(this, TileMapPreviewFragment.MapOptions(layer, center.latitude, center.longitude, zoom, true, true, true))
    }
}
