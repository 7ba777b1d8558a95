/*
 * Base for animations driven by elapsed time. It stores a duration, start and end values, an
 * accelerate-decelerate interpolator and an optional ScreenTileMapView2. Subclasses set up the
 * values through the constructor and compute each frame in onUpdate; setView must be called before
 * onUpdate can reach a view.
 */
package com.miberen.mapapp;

import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Timed animation.
 *
 */
public abstract class TimedAnimation {

    public TimedAnimation(long duration, Object from, Object to) {
        this.duration = duration;
        // totalDuration starts equal to duration, and both fields are final, so the two getters
        // always return the same value.
        this.totalDuration = duration;
        this.start = from;
        this.end = to;
        this.interpolator = new AccelerateDecelerateInterpolator();
    }

    public final long getDuration() {
        return duration;
    }

    public final long getTotalDuration() {
        return totalDuration;
    }

    public final AccelerateDecelerateInterpolator getInterpolator() {
        return interpolator;
    }

    public final ScreenTileMapView2 getView() {
        return view;
    }

    public final Object getStart() {
        return start;
    }

    /**
     * Set the related view.
     */
    public final void setView(ScreenTileMapView2 view) {
        this.view = view;
    }

    /**
     * Called with the elapsed time for each frame. Implementations must handle a null getView(),
     * since view stays null until setView runs.
     */
    public abstract void onUpdate(long time);

    private final long duration;
    private final long totalDuration;
    private final AccelerateDecelerateInterpolator interpolator;

    private ScreenTileMapView2 view;

    private final Object start;
    private final Object end;
}
