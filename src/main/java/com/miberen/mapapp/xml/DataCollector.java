package com.miberen.mapapp.xml;

import model.Waypoint;

import java.util.Date;

/** Receives what a file parser reads: way points, track points, tracks and routes. */
public interface DataCollector {

    void setSessionId(String sid);

    void addWayPoint(Waypoint wp);

    void onTrackPoint(double latitude, double longitude, boolean hasAltitude, double altitude, Date time,
                      boolean hasSpeed, double speed, boolean hasBearing, double bearing);

    void addTrack(String name, String desc, boolean special1, boolean valid, boolean special2, boolean verified);

    void addRoute(String routeName);

    int getWayPointCount();

    int getTrackCount();
}
