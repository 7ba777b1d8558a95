/*
 * Holds one place found by a search, with fixed identity data (provider, name, coordinates,
 * description) set at construction and mutable display data (bearing, zoom, rank, time, place
 * name) set afterwards. The public constructor fills the fixed fields, and the setters fill the
 * rest. writeToParcel and the private Parcel constructor move an instance across Android parcels,
 * so their field order must match. getLocation builds an Android Location from the coordinates on
 * first use and keeps it. Two results are equal when their coordinates are equal, whatever their
 * names or providers.
 */
package com.miberen.mapapp.search;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import model.GeoPoint2;

/**
 * Class to hold a single search result and information about it's
 * center coordinates, zoom,...
 */
public final class SearchResult implements Parcelable, GeoPoint2 {

    private boolean cached;
    private long timestamp;
    private float accuracy;
    private boolean valid;

    private final String provider;
    private final String name;
    private String description;
    private final double latitude;
    private final double longitude;

    private float bearing;
    private boolean hasBearing;
    private int zoom;

    private int rank;
    private long time;
    private String placeName;
    private Location location;

    /**
     * Reads provider, name, latitude, longitude and description, then the bearing flag, bearing,
     * rank, time and zoom, in the order writeToParcel writes them; reordering one side shifts
     * every later read. Fields that are not parcelled keep their defaults, so placeName comes back
     * as "Place Name" and accuracy as 0.
     */
    private SearchResult(Parcel p) {
        this(p.readString(),
                p.readString(),
                p.readDouble(),
                p.readDouble(),
                p.readString());
        // Any positive int counts as set; writeToParcel only ever writes 1 or 0.
        hasBearing = p.readInt() > 0;
        // Assigned directly, since setBearing() would always mark the bearing as set
        bearing = p.readFloat();
        rank = p.readInt();
        // Restores time, the value getTime returns, through the same setter that
        // setRankAndTimestamp uses.
        setTimestamp(p.readLong());
        zoom = p.readInt();
    }

    public SearchResult(final String provider, final String name, double latitude, double longitude, String description) {
        placeName = "Place Name";
        this.provider = provider;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        // time stays -1 until setRankAndTimestamp or a parcel supplies a value.
        time = -1;
    }

    /**
     * Writes the time field, which getTime returns and writeToParcel parcels.
     */
    private void setTimestamp(long time) {
        this.time = time;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public boolean isCached() {
        return cached;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public final boolean hasBearingSet(){
        return hasBearing;
    }

    public final float getBearing() {
        return bearing;
    }

    /**
     * Any value marks the bearing as present, including 0, so hasBearingSet can tell a real
     * bearing of 0 from no bearing.
     */
    public final void setBearing(float b) {
        this.bearing = b;
        hasBearing = true;
    }

    public final String getPlaceName() {
        return placeName;
    }

    public final int getZoom() {
        return zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here has a matching read at the same position in the Parcel constructor.
        dest.writeString(provider);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(description);
        dest.writeInt(hasBearing ? 1 : 0);
        dest.writeFloat(bearing);
        dest.writeInt(rank);
        dest.writeLong(time);
        dest.writeInt(zoom);

    }

    /**
     * Android uses this to rebuild instances through the private Parcel constructor.
     */
    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {

        @Override
        public SearchResult createFromParcel(Parcel p) {
            return new SearchResult(p);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }

    };

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public final int getRank() {
        return rank;
    }

    /**
     * Sets rank and time together; time goes through setTimestamp.
     */
    public final void setRankAndTimestamp(int rank, long time) {
        this.rank = rank;
        setTimestamp(time);
    }

    public final long getTime() {
        return time;
    }

    /**
     * Built once from the provider and coordinates and then returned each time; the coordinates
     * are final, so the cached object still matches them, but changes a caller makes to it are
     * seen by every later caller.
     */
    public final Location getLocation() {
        if (location == null) {
            location = new Location(provider);
            location.setLatitude(getLatitude());
            location.setLongitude(getLongitude());
        }
        return location;
    }

    public final void setPlaceName(String pn) {
        placeName = pn;
    }

    public final String getProvider() {
        return provider;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name + ", " + provider;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only latitude and longitude compared with ==, so 0.0 and -0.0 count as
        // equal, and name, provider and description are ignored.
        if (o == null || !(o instanceof SearchResult)) {
            return false;
        }
        SearchResult sr = (SearchResult) o;
        return (getLatitude() == sr.getLatitude() && getLongitude() == sr.getLongitude());
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values equal under equals hash alike.
        long lat = Double.doubleToLongBits(getLatitude() + 0.0);
        long lon = Double.doubleToLongBits(getLongitude() + 0.0);
        // Folds each 64-bit pattern to 32 bits by XOR of its halves, then combines latitude and
        // longitude with multiplier 31.
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lon ^ (lon >>> 32));
    }
}
