package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.util.SparseArray
import android.view.MotionEvent
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteLayer
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.createMapConfig
import model.BoundingBox

/**
 * Base of a style settings screen: shows [layoutId] with a preview map of the main map's layer
 * in its view `stylePreviewMap`, calls [onMapReady] once the map can draw and hears changes of
 * the settings while in front.
 */
abstract class BaseCompassView(@LayoutRes private val layoutId: Int) : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The preview map with its layers by index; the routes are layer [ROUTE_LAYER].
     */
    class StyleMapPreview(private val fragment: TileMapPreviewFragment) {

        class LayerManager {
            private val layers = SparseArray<Any>()

            fun getLayer(index: Int): Any? = layers[index]

            fun setLayer(index: Int, layer: Any) = layers.put(index, layer)
        }

        private val layerManager = LayerManager()

        init {
            val routes = RouteLayer(fragment.requireContext())
            fragment.getMapView().addOverlay(routes.overlay)
            layerManager.setLayer(ROUTE_LAYER, routes)
        }

        fun getLayerManager() = layerManager

        fun getMapView(): AtlasMapView = fragment.getMapView()

        fun moveToBoundingBox(bbox: BoundingBox) = fragment.zoomToBoundingBox(bbox)

        /** Draws the route again in the style of the settings. */
        fun reloadRoute() {
            (layerManager.getLayer(ROUTE_LAYER) as RouteLayer?)?.applyStyle()
            fragment.refreshMap()
        }
    }

    lateinit var mapView: StyleMapPreview
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        supportFragmentManager.beginTransaction().replace(R.id.stylePreviewMap, TileMapPreviewFragment()).commitNow()
    }

    override fun onStart() {
        super.onStart()
        // the preview fragment has its view from here on
        if (::mapView.isInitialized) return
        val fragment = supportFragmentManager.findFragmentById(R.id.stylePreviewMap) as TileMapPreviewFragment
        mapView = StyleMapPreview(fragment)
        fragment.setMapPreviewListener(object : TileMapPreviewFragment.MapPreviewListener {
            override fun onMapReady(mapView: AtlasMapView) = this@BaseCompassView.onMapReady()

            override fun onSingleTapConfirmed(e: MotionEvent) = false
        })
        fragment.createMapConfig(this)?.let { fragment.initMap(this, it) }
    }

    /** The preview map can draw now. */
    open fun onMapReady() {}

    override fun onResume() {
        super.onResume()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    companion object {
        const val ROUTE_LAYER = 10
    }
}
