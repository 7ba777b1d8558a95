package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import layers.CompassValueView

/**
 * View model holding the map engine and controller; the controller is released when the view model is cleared.
 */
class MapViewModel(app: Application) : AndroidViewModel(app) {

    override fun onCleared() {
        // The controller is read when the model is cleared, so only the one held then is released.
        // The engine is not released here.
        controller?.release()
    }

    /**
     * The view model's "engine" slot holds the compass overlay (overlay id 27).
     */
    var engine: CompassValueView? = null

    /**
     * The view model's "controller" slot holds the label overlay (overlay id 30), released when the
     * view model is cleared.
     */
    var controller: LabelOverlay? = null

    companion object
}
