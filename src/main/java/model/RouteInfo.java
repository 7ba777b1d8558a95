package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A container to transfer route information.
 *
 */
public class RouteInfo extends DBItem implements Parcelable {

	public String description;
	public int icon;
	public String activity;
	public double distance;
	public int pointCount;
	public long time;
	public boolean hasElevation; // true, if 'elevation' is greater than 0
	public int elevation;
	public boolean imported;
	public boolean hasContour;
	public boolean hasInstructions;

	/**
	 * The source of the route.
	 */
	public int source = 0;
	/** The travel time of the route in ms (rtime), 0 when unknown. */
	public long duration;
	/** Number of the route's instructions. */
	public int instructionCount;
	/** The id the sync server gave the route (global_id), -1 while it has none. */
	public long cloudId = -1;

	/**
	 * Create an object with the given values.
	 *
	 */
	public RouteInfo(final long id, final String name) {
		super(id, name, false);
	}

	/**
	 * Create an object from a Parcel instance.
	 *
	 * @param in
	 */
	protected RouteInfo(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. A new field must be added
		// at the same position in both.
		this(in.readLong(), in.readString());
		activity = in.readString();
		description = in.readString();
		icon = in.readInt();
		distance = in.readDouble();
		pointCount = in.readInt();
		time = in.readLong();
		imported = in.readByte() != 0;
		hasContour = in.readByte() != 0;
		hasInstructions = in.readByte() != 0;
		elevation = in.readInt();
		hasElevation = in.readByte() != 0;
		source = in.readInt();
		duration = in.readLong();
		instructionCount = in.readInt();
		cloudId = in.readLong();
	}

	/**
	 * Create a {@link RouteInfo} with only a title set.
	 *
	 * @param title
	 */
	public RouteInfo(final String title) {
		// Uses -1 as the id. The insert methods never read ri.id, so such an object can be passed
		// to them to create a new route.
		this(-1, title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(getName());
		dest.writeString(activity);
		dest.writeString(description);
		dest.writeInt(icon);
		dest.writeDouble(distance);
		dest.writeInt(pointCount);
		dest.writeLong(time);
		// Booleans are written as 1 or 0 bytes; the Parcel constructor treats any non-zero byte as
		// true.
		dest.writeByte((byte) (imported ? 1 : 0));
		dest.writeByte((byte) (hasContour ? 1 : 0));
		dest.writeByte((byte) (hasInstructions ? 1 : 0));
		dest.writeInt(elevation);
		dest.writeByte((byte) (hasElevation ? 1 : 0));
		dest.writeInt(source);
		dest.writeLong(duration);
		dest.writeInt(instructionCount);
		dest.writeLong(cloudId);
	}

	@Override
	public String toString() {
		return getName();
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final int getPointCount() {
		return pointCount;
	}

	public final void setPointCount(int pointCount) {
		this.pointCount = pointCount;
	}

	/**
	 * The creation time in ms.
	 */
	public final long getTime() {
		return time;
	}

	/**
	 * The route length in metres.
	 */
	public final double getLength() {
		return distance;
	}

	/**
	 * Where the altitudes come from (the 'elev' column; 2 = fetched from the elevation service).
	 */
	public final int getAltitudeSourceType() {
		return elevation;
	}

	public final boolean hasAltitudes() {
		return hasElevation;
	}

	/**
	 * Required by Parcelable to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public RouteInfo createFromParcel(Parcel source) {
			return new RouteInfo(source);
		}

		@Override
		public RouteInfo[] newArray(int size) {
			return new RouteInfo[size];
		}
	};

	/**
	 * The activity type of the route (e.g. hiking), null if none is set.
	 */
	public final String getActivity() {
		return activity;
	}

	/**
	 * Whether the route has a geometry (contour) of its own besides its points.
	 */
	public final boolean hasGeometry() {
		return hasContour;
	}

	/**
	 * Whether this only stands for a route not stored yet (no id, e.g. made with only a title).
	 */
	public final boolean isPlaceholder() {
		return getId() == -1;
	}
}
