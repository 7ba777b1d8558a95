/*
 * Acts as a DataCollector that counts what a parse delivers instead of storing it. It tallies
 * waypoints, track points (onTrackPoint), track segments (addTrack) and routes, and keeps the last
 * names and the flags of the latest addTrack. getStatusCode and hasData sum up these counts. The
 * summary is Parcelable, with writeToParcel and the Parcel constructor sharing one field order.
 */
package com.miberen.mapapp.xml;

import android.os.Parcel;
import android.os.Parcelable;

import model.Waypoint;

import java.util.Date;

/**
 * Just checks roughly what we have.
 */
public final class AnalyzeDataCollector implements Parcelable, DataCollector {

    /**
     * Stored and parcelled only.
     */
    private String sessionId;

    private int wayPointCount;
    private boolean hasTracking;
    private String lastWayPointName;
    private String lastName;
    private int segmentCount;
    private int trackCount;
    private int routeCount;

    private boolean special1;
    private boolean valid;
    private boolean special2;
    private boolean verified;

    public AnalyzeDataCollector() {

    }

    /**
     * Reads the three strings and then the ints in writeToParcel's order; each boolean is true
     * when its int is positive.
     */
    public AnalyzeDataCollector(Parcel in) {
        sessionId = in.readString();
        lastWayPointName = in.readString();
        lastName = in.readString();

        wayPointCount = in.readInt();
        hasTracking = in.readInt() > 0;
        segmentCount = in.readInt();
        trackCount = in.readInt();
        routeCount = in.readInt();
        special1 = in.readInt() > 0;
        valid = in.readInt() > 0;
        special2 = in.readInt() > 0;
        verified = in.readInt() > 0;
    }

    @Override
    public int getWayPointCount() {
        return wayPointCount;
    }

    @Override
    public void onTrackPoint(double latitude, double longitude, boolean special1, double altitude, Date time,
                             boolean special2, double speed, boolean valid, double bearing) {
        // Counts points only; coordinates and flags are ignored, so trackCount is the number of
        // points, not tracks.
        trackCount++;
    }

    @Override
    public void addWayPoint(Waypoint wp) {
        wayPointCount++;
        lastWayPointName = wp.getName();
        // Together these make hasTracking follow the latest waypoint alone: one with altitude sets
        // it and one without clears it, so waypoints with, with, without leave it false.
        if (!hasTracking && wp.hasAltitude()) {
            hasTracking = true;
        }
        if (!wp.hasAltitude()) {
            hasTracking = false;
        }
    }

    @Override
    public void setSessionId(String sid) {
        sessionId = sid;
    }

    @Override
    public void addTrack(String name, String desc, boolean special1, boolean valid,
                         boolean special2, boolean verified) {
        // Each call counts one segment; name and the four flags overwrite the previous call's
        // values, so they describe the latest segment only.
        segmentCount++;
        lastName = name;
        this.special1 = special1;
        this.valid = valid;
        this.special2 = special2;
        this.verified = verified;
    }

    @Override
    public void addRoute(String routeName) {
        // The route name is not kept; only the count changes.
        routeCount++;
    }

    public final boolean isTracking() {
        return hasTracking;
    }

    public final int getSegmentCount() {
        return segmentCount;
    }

    public final int getRouteCount() {
        return routeCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getTrackCount() {
        return trackCount;
    }

    public final boolean isSpecial1() {
        return special1;
    }

    public final boolean isValid() {
        return valid;
    }

    public final boolean isSpecial2() {
        return special2;
    }

    public final boolean isVerified() {
        return verified;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getLastName() {
        return lastName;
    }

    public final String getLastWayPointName() {
        return lastWayPointName;
    }

    /**
     * @return 3 for way points and tracks/routes, 1 for tracks/routes only,
     * 2 for way points only, 0 for nothing
     */
    public final int getStatusCode() {
        // Traced: 2 waypoints and nothing else give 2; no waypoints and 5 track points give 1;
        // both kinds give 3.
        boolean hasWayPoints = getWayPointCount() > 0;
        // Segments, track points or routes each count as track data.
        boolean hasTracks = segmentCount > 0 || getTrackCount() > 0 || routeCount > 0;
        if (hasWayPoints && hasTracks) return 3;
        if (hasTracks) return 1;
        if (hasWayPoints) return 2;
        return 0;
    }

    public final boolean hasData() {
        // Routes are not counted here, so a parse with only routes gives status 1 but hasData
        // false.
        return segmentCount > 0 || getTrackCount() > 0 || getWayPointCount() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings first, then ints, matching the Parcel constructor's reads.
        dest.writeString(sessionId);
        dest.writeString(lastWayPointName);
        dest.writeString(lastName);

        dest.writeInt(getWayPointCount());
        dest.writeInt(hasTracking ? 1 : 0);
        dest.writeInt(segmentCount);
        dest.writeInt(getTrackCount());
        dest.writeInt(routeCount);
        dest.writeInt(special1 ? 1 : 0);
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(special2 ? 1 : 0);
        dest.writeInt(verified ? 1 : 0);
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<AnalyzeDataCollector> CREATOR = new Creator<AnalyzeDataCollector>() {
        @Override
        public AnalyzeDataCollector createFromParcel(Parcel in) {
            return new AnalyzeDataCollector(in);
        }

        @Override
        public AnalyzeDataCollector[] newArray(int size) {
            return null;
        }
    };

}
