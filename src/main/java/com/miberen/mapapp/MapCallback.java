package com.miberen.mapapp;

public interface MapCallback {

    /**
     * Returns the underlying map view.
     */
    AtlasMapView getOverlay();

    /**
     * Set a download listener.
     *
     * @param shapeDownloadListener The listener.
     */
    void setDownloadListener(model.Shape.DownloadListener shapeDownloadListener);
}
