package com.miberen.mapapp

/**
 * A map fragment whose overlays are kept by a [MapOverlayManager], created on first use and
 * released with the view.
 */
class TileMapFragment : TileMapPreviewFragment() {

    private var overlayManager: MapOverlayManager? = null

    fun getOverlayManager(): MapOverlayManager =
        overlayManager ?: MapOverlayManager(requireContext(), getMapView()).also { overlayManager = it }

    override fun onDestroyView() {
        overlayManager?.release()
        overlayManager = null
        super.onDestroyView()
    }
}
