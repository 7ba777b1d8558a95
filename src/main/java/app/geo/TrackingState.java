/*
 * Mutable holder for a tracked position, heading and status flags, read and written through plain
 * getters and setters with no validation. Position is held in two forms: the separate latitude and
 * longitude fields, and the GeoPoint that setPosition updates; neither form updates the other.
 */
package app.geo;

import model.GeoPoint;

/**
 * Mutable holder for tracking state values.
 *
 */
public final class TrackingState {

    private double latitude;
    private double longitude;

    /**
     * Created once per instance and returned by getPoint itself, so changes made through the
     * returned object are seen here.
     */
    private GeoPoint point = new GeoPoint();

    private double radius;

    private boolean ready;
    private boolean locked;
    private boolean active;


    private double distance;
    private float azimuth;

    private boolean visible;
    private boolean enabled;


    public final float getAzimuth() {
        return this.azimuth;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final double getRadius() {
        return this.radius;
    }

    public final GeoPoint getPoint() {
        return this.point;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    private long timestamp;

    public final long getTimestamp() {
        return this.timestamp;
    }


    /**
     * Sets the point and the distance together; the latitude and longitude fields keep their
     * previous values.
     */
    public final void setPosition(double lat, double lon, double distance) {
        this.point.set(lat, lon);
        this.distance = distance;

    }

    public final void setAzimuth(float f) {
        this.azimuth = f;
    }

    public final void setLongitude(double v) {
        this.longitude = v;
    }

    /**
     * Writes the same field as setPosition, so whichever of the two is called last wins.
     */
    public final void setDistance(double d) {
        this.distance = d;

    }

    public final void setRadius(double peakRadius) {
        this.radius = peakRadius;
    }

    public final void setLocked(boolean b) {
        this.locked = b;
    }

    public final void setReady(boolean b) {
        this.ready = b;
    }

    public final void setEnabled(boolean b) {
        this.enabled = b;
    }

    public final void setVisible(boolean b) {
        this.visible = b;
    }

    public final void setActive(boolean b) {
        this.active = b;
    }

    public final void setLatitude(double v) {
        this.latitude = v;
    }

    public final void setTimestamp(long ts) {
        this.timestamp = ts;

    }

}
