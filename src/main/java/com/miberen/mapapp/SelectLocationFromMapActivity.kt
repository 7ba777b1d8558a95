package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import layers.ScaleOverlay
import com.google.android.material.floatingactionbutton.FloatingActionButton
import waypoints.LayerRepository
import model.GeoPoint

/**
 * Select a location from the map. The map shows the layer passed in intent extra "layerId"
 * or the previously selected one. It is centered at the GeoPoint passed via intent extra
 * "init_center" or at the last stored map position.
 * start: startActivityForResult(intent, RequestCode)
 * result: GeoPoint of the map center in intent extra "location"
 */
class SelectLocationFromMapActivity : AppCompatActivity() {

    companion object

    private lateinit var mapFrag: TileMapFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_location_from_map)

        mapFrag = supportFragmentManager.findFragmentById(R.id.map_frag) as TileMapFragment
        val layerRepository = LayerRepository.getInstance(this)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // An explicit "layerId" extra wins over the stored layer. -1 is used when neither exists.
        val layerId = if (intent.hasExtra("layerId")) {
            intent.getLongExtra("layerId", -1L)
        }  else {
            prefs.getLong("map.layer.id", -1L)
        }

        val initCenter = GeoPoint()
        // If "init_center" is present but null, the center stays a default GeoPoint. Without the
        // extra, missing stored values fall back to 0, 0.
        if (intent.hasExtra("init_center")) {
            val center = intent.getParcelableExtra<GeoPoint>("init_center")
            if (center != null) {
                initCenter.set(center)
            }
        } else {
            val lat = prefs.getInt("map.lat", 0)
            val lon = prefs.getInt("map.lon", 0)
            initCenter.set(GeoPoint.toDegrees(lat), GeoPoint.toDegrees(lon))
        }

        // If getLayer returns null, the !! throws and onCreate fails with NullPointerException.
        val layer: TiledMapLayer? = layerRepository.getTiledMapLayer(this, layerId, true)
        val options = TileMapPreviewFragment.MapOptions(
            layer!!, initCenter.getLatitude(), initCenter.getLongitude(), 12, false, true, true
        )
        // The selected layer also serves as the base layer.
        options.setBaseLayer(options.getMapLayer())
        options.setInteractive(true)

        mapFrag.initMap(this, options)

        val overlay = mapFrag.getOverlayManager().getOverlay(1) as ScaleOverlay

        findViewById<FloatingActionButton>(R.id.fab).apply {
            setOnClickListener { view -> onConfirmLocation(view) }
        }
    }

    /**
     * Returns the current map center in extra "location" on the launching intent.
     */
    private fun onConfirmLocation(view: View) {
        val center = mapFrag.getMapView().getMapCenter()
        intent.putExtra("location", center)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
