package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import engine.MapController
import engine.MapEngine

/**
 * View model holding the map engine and controller; the controller is released when the view model is cleared.
 */
class MapViewModel(app: Application) : AndroidViewModel(app) {

    override fun onCleared() {
        // The controller is read when the model is cleared, so only the one held then is released.
        // The engine is not released here.
        controller?.release()
    }

    var engine: MapEngine? = null
    var controller: MapController? = null

    companion object
}
