/*
 * Animates zoom between two double levels over a fixed duration. For each frame it interpolates a
 * fractional zoom level, zooms the view to the integer part and turns the fraction into a base
 * scale. Frames arriving before a view is set, or after the duration, change nothing.
 */
package com.miberen.mapapp;

import app.geo.Logger;

/**
 * Timed animation for zoom.
 *
 */
public final class ZoomAnimator extends TimedAnimation {

    public ZoomAnimator(long duration, double from, double to) {
        super(duration, from, to);
        this._delta = to - from;
    }

    @Override
    public void onUpdate(long time) {
        ScreenTileMapView2 view = getView();
        if (view == null) return;

        // Times after the total duration are skipped, so the last frame inside it sets the final
        // zoom and scale.
        if (time <= getTotalDuration()) {
            // update zoom

            float interpolatedTime = getInterpolator().getInterpolation((float) time / (float) getDuration());

            // For example, from 3 to 5 gives _delta 2; an interpolated time of 0.25 gives 3.5, so
            // zoomLevelFloor is 3 and baseScale is 1.5.
            double zoomLevelFull = ((Number) getStart()).doubleValue() + interpolatedTime * _delta;

            int zoomLevelFloor = (int) Math.floor(zoomLevelFull);
            float baseScale = (float) (zoomLevelFull - zoomLevelFloor) + 1.0F;
            // zoomTo is called only when the integer level changes, so frames within one level
            // only update the scale.
            if (zoomLevelFloor != view.getZoomLevel()) {
                view.zoomTo(zoomLevelFloor);
            }
            view.setBaseScale(baseScale);
            Logger.i("zoom: " + zoomLevelFloor + ", baseScale: " + baseScale);
        }
    }

    private final double _delta;
}
