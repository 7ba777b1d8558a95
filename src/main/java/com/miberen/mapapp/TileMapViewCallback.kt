package com.miberen.mapapp

import android.view.MotionEvent
import projection.Projection

/**
 * What a map view reports to its host (activity or fragment). Every member has an empty default,
 * so a host overrides only what it needs.
 */
interface TileMapViewCallback {

    /** The view has its size and buffers and can draw the map: the host resumes its map. */
    fun onReady() = onResumeMap()

    fun onMapViewReady() = onReady()

    fun onMapReady() {}

    fun onResumeMap() = onMapReady()

    /** Sees every touch before the view's own gesture handling; `true` consumes it. */
    fun onInterceptTouch(e: MotionEvent): Boolean = onMapTouch2(e)

    fun interceptTouchEvent(e: MotionEvent): Boolean = onInterceptTouch(e)

    /** A touch the view's gesture handling did not consume. */
    fun onUnhandledTouch(e: MotionEvent) {}

    fun onUnhandledTouchEvent(e: MotionEvent) = onUnhandledTouch(e)

    fun onMapTouch(event: MotionEvent) {}

    fun onMapTouch2(ev: MotionEvent): Boolean = false

    fun onTouchDown(event: MotionEvent) {}

    fun onDown(e: MotionEvent): Boolean = false

    fun onScroll(distanceX: Float, distanceY: Float): Boolean = false

    fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    fun onSingleTap(x: Float, y: Float) {}

    /** A press held at view position ([x], [y]); hosts take it in [onScroll] (the map screen's press handling). */
    fun onLongPress(x: Float, y: Float) {
        onScroll(x, y)
    }

    fun onLongPress(e: MotionEvent): Boolean = false

    fun onZoomChanged(zoomLevel: Int) = onZoomLevelChanged(zoomLevel)

    fun onZoomLevelChanged(zoomLevel: Int) {}

    fun onZoom(zoomLevel: Float) {}

    fun onScale(scaleFactor: Float) {}

    fun onScaleChanged(newMatrixScale: Float) {}

    fun onOverZoomChanged(overZoomFactor: Float) {}

    /** The map centre moved (a drag, a key pan, a new centre). */
    fun onCenterChanged() {}

    fun onRotationChanged(rotation: Float) = onMapRotated(rotation)

    fun onMapRotated(rotationHeading: Float) = onHeadingChanged(rotationHeading)

    fun onHeadingChanged(geoAzimuthDegrees: Float) {}

    fun onProjectionChanged(newProjection: Projection) {}

    /** The host's main map view, or null if it shows none. */
    fun getPrimaryMapView(flag: Int): ScreenTileMapView2? = null
}
