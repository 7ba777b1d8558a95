package model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.util.Projection;

import java.util.HashMap;
import java.util.Objects;

/**
 * A way point.
 */
public class Waypoint extends DBItem implements Parcelable, GeoPoint2 {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Never changes, so isValid always returns true.
     */
    private final boolean valid = true;

    //the actual coordinates.
    private final Location location;

    private String description;

    private int category;
    private int sortOrder;

    /**
     * The id of the map icon shown for this point (a MapIcons id), 0 for the default icon.
     */
    private int iconId;

    /**
     * A pinned point stays on the map.
     */
    private boolean pinned;

    /**
     * The zoom level to show this point at, 0 if none was stored.
     */
    private int zoomLevel;

    /**
     * The id the sync server gave this point (the global_id column), -1 while not synced.
     */
    private long globalId = -1L;

    /**
     * Built once on the first getGeoPoint call, then reused as is. Later changes to location,
     * altitude or name don't reach it.
     */
    private GeoPoint cachedGeoPoint;

    /**
     * An id of -1 marks a point that has no id yet. No altitude is set and sortOrder is -1.
     */
    public Waypoint(String name, double latitude, double longitude, long time) {
        this(-1L, name, latitude, longitude, 0d, false, time, -1);
    }

    /**
     * This overload always sets the altitude.
     */
    public Waypoint(String name, double latitude, double longitude, double alt, long time) {
        this(-1L, name, latitude, longitude, alt, time, -1);
    }

    public Waypoint(String name, double latitude, double longitude, long time, int sortOrder) {
        this(-1L, name, latitude, longitude, 0d, false, time, sortOrder);
    }

    /**
     * The given Location is kept by reference without normalizing its coordinates, so later
     * changes to it show through this point.
     */
    public Waypoint(long id, String name, Location loc, int sortOrder) {
        super(id, name, false);
        location = loc;
        this.sortOrder = sortOrder;
    }

    public Waypoint(long id, String name, double latitude, double longitude, double alt, long time, int sortOrder) {
        this(id, name, latitude, longitude, alt, true, time, sortOrder);
    }

    public Waypoint(long id, String name, double latitude, double longitude, long time, int sortOrder) {
        this(id, name, latitude, longitude, 0d, false, time, sortOrder);
    }

    /**
     * Constructor with the additional flag that tells whether the altitude value is set or not.
     */
    public Waypoint(long id, String name, double latitude, double longitude, double alt, boolean hasAlt, long time,
                    int sortOrder) {
        // Every constructor starts with marked false.
        super(id, name, false);

        location = new Location("Examplesoft");
        // Coordinates are normalized here. setLocation stores its values as given.
        location.setLatitude(Projection.Companion.normalizeLatitude(latitude));
        location.setLongitude(Projection.Companion.normalizeLongitude(longitude));
        // Without hasAlt no altitude is set, so hasAltitude stays false and the 0 passed by the
        // shorter constructors isn't read as a real altitude.
        if (hasAlt) {
            location.setAltitude(alt);
        }
        location.setTime(time);

        this.sortOrder = sortOrder;
    }

    /**
     * Compares the given location with the one stored in this instance.
     */
    private boolean matchesLocation(Location loc, boolean ignoreTime) {
        // Latitude and longitude must match as exact doubles. Time is only compared when
        // ignoreTime is false. A null location never matches.
        boolean retval = false;
        if (loc == null) return false;

        if (location.getLatitude() == loc.getLatitude() && location.getLongitude() == loc.getLongitude()) {
            retval = true;
        } else {
            return false;
        }

        if (ignoreTime) {
            return true;
        }

        if (retval && location.getTime() == loc.getTime()) {
            retval = true;
        } else {
            return false;
        }
        return retval;
    }

    /**
     * Reads must follow the exact order of writeToParcel: id, name, marked flag, description,
     * category, location, sortOrder, extras flag, extras, iconId, pinned, zoomLevel, globalId. Any value
     * above 0 in the marked int counts as true.
     */
    private Waypoint(Parcel p) {
        super(p.readLong(), p.readString(), (p.readInt() > 0));
        description = p.readString();
        category = p.readInt();
        ClassLoader cl = getClass().getClassLoader();
        Parcelable locPL = p.readParcelable(cl);
        location = (Location) locPL;
        sortOrder = p.readInt();
        int extrasReadFlag = p.readInt();
        // The extras map is only read when the writer flagged it. Otherwise the extras keep
        // whatever DBItem sets up.
        if (extrasReadFlag > 0) {
            setExtras(new HashMap<>());
            p.readMap(getExtras(), cl);
        }
        iconId = p.readInt();
        pinned = p.readInt() > 0;
        zoomLevel = p.readInt();
        globalId = p.readLong();
    }

    @Override
    public double getLatitude() {
        return location.getLatitude();
    }

    @Override
    public double getLongitude() {
        return location.getLongitude();
    }

    @Override
    public boolean hasAltitude() {
        return location.hasAltitude();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public long getTime() {
        return location.getTime();
    }

    public void setAltitude(float altMtr) {
        location.setAltitude(altMtr);
    }

    @Override
    public float getAltitude() {
        return (float) location.getAltitude();
    }

    /**
     * Set the category.
     *
     * @param category The new category.
     */
    public final void setCategory(int category) {
        this.category = category;
    }

    /**
     * Set the sort order.
     *
     * @param sortOrder The sort order.
     */
    public final void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Set the id.
     *
     * @param id The way points id.
     * @throws IllegalStateException is thrown if the way point already has an id.
     */
    public final void setId(long id) {
        // -1 means no id yet. Setting the same id again is allowed; setting a different one
        // throws.
        if (getItemId() != -1L && getItemId() != id) {
            throw new IllegalStateException("The waypoint already has an id!");
        }
        setItemId(id);
    }

    /**
     * Set a description.
     *
     * @param description A description.
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Set the location.
     *
     * @param latitude  Latitude in decimal degree.
     * @param longitude Longitude in decimal degree.
     */
    public final void setLocation(double latitude, double longitude) {
        // Values are stored as given, without the normalization the constructors apply.
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    /**
     * Check whether {@link #location}'s coordinates and time are same as the given way point's.
     *
     * @param wp A way point.
     * @return true is same location, false if not. When the given way point is null then false is returned
     */
    public final boolean isSameLocation(Waypoint wp) {
        return wp != null && matchesLocation(wp.location, false);
    }

    /**
     * Get the description.
     *
     * @return The description.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Get the category.
     *
     * @return The category id.
     */
    public final int getCategory() {
        return category;
    }

    /**
     * Get the {@link #location} field value.
     *
     * @return The Location instance.
     */
    public final Location getLocation() {
        return location;
    }

    /**
     * A copy of {@link #location}, so changes to it don't reach this way point.
     *
     * @return A new Location instance.
     */
    public final Location toLocation() {
        return new Location(location);
    }

    public final int getIconId() {
        return iconId;
    }

    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final int getZoomLevel() {
        return zoomLevel;
    }

    public final void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public final long getGlobalId() {
        return globalId;
    }

    public final void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    /**
     * Get the sort order.
     *
     * @return The sort order.
     */
    public final int getSortOrder() {
        return sortOrder;
    }

    /**
     * The id of this way point.
     *
     * @return The way points id.
     */
    public final long getId() {
        return getItemId();
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test alone already rejects null.
        if (o == null || !(o instanceof Waypoint)) {
            return false;
        }

        Waypoint other = (Waypoint) o;
        // The location is compared first, null-safely. sortOrder, extras and cachedGeoPoint take
        // no part in equality.
        if (!Objects.equals(location, other.location)) {
            return false;
        }

        return new org.apache.commons.lang3.builder.EqualsBuilder().append(getItemId(), other.getItemId())
                .append(getName(), other.getName())
                .append(isMarked(), other.isMarked())
                .append(description, other.description)
                .append(category, other.category)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal points hash alike. A field added
        // to one must be added to the other.
        return new org.apache.commons.lang3.builder.HashCodeBuilder().append(getItemId())
                .append(location)
                .append(getName())
                .append(isMarked())
                .append(description)
                .append(category)
                .toHashCode();
    }

    public final GeoPoint getGeoPoint() {
        if (cachedGeoPoint == null) {
            cachedGeoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            if (location.hasAltitude()) {
                cachedGeoPoint.setAltitude((float) location.getAltitude());
            }
            // The name is only attached when it has a character that is not whitespace.
            if (getName() != null && !isBlank(getName())) {
                cachedGeoPoint.setExtra("name", getName());
            }
        }
        return cachedGeoPoint;
    }

    /**
     * True if the text is empty or consists of whitespace only.
     */
    private static boolean isBlank(CharSequence text) {
        // Uses both checks, so Java whitespace and Unicode space characters both count as blank. A
        // non-breaking space passes isSpaceChar but not isWhitespace. An empty text is blank.
        for (int idx = 0; idx < text.length(); idx++) {
            char ch = text.charAt(idx);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    /* *************************** *
     * Parcelable implementations
     */

    public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
        @Override
        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }

        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getItemId());
        dest.writeString(getName());
        dest.writeInt(isMarked() ? 1 : 0);
        dest.writeString(description);
        dest.writeInt(category);
        // The Location is written as a Parcelable and read back with this class's class loader.
        dest.writeParcelable(location, 0);
        dest.writeInt(sortOrder);
        dest.writeInt(getExtras() != null ? 1 : 0);
        if (getExtras() != null) {
            dest.writeMap(getExtras());
        }
        dest.writeInt(iconId);
        dest.writeInt(pinned ? 1 : 0);
        dest.writeInt(zoomLevel);
        dest.writeLong(globalId);
    }

    @Override
    public String toString() {
        // Returns the name as is, which may be null.
        return getName();
    }

    /** True once a distance was stored in the "dist" extra (lists sorted by distance). */
    public final boolean hasDistance() {
        return hasExtra("dist");
    }

    /** The distance in metres stored in the "dist" extra; call only when {@link #hasDistance()}. */
    public final double getDistance() {
        return (Double) getExtra("dist");
    }
}
