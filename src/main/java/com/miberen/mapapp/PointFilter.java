package com.miberen.mapapp;

public interface PointFilter {
    /**
     * Decides whether the given point is accepted.
     *
     */
    boolean accept(double initialDist, double currentDist, model.GeoPoint pt);
}
