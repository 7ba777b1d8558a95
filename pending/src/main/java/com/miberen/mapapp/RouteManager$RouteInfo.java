package com.miberen.mapapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.model.NamedItem;

/**
 * A container to transfer route information.
 *
 */
class RouteManager$RouteInfo extends NamedItem implements Parcelable {

	String description;
	int icon;
	String activity;
	double distance;
	int pointCount;
	long time;
	boolean hasElevation; // true, if 'elevation' is greater than 0
	int elevation;
	boolean imported;
	boolean hasContour;
	boolean hasInstructions;

	/**
	 * The source of the route.
	 */
	int source = 0;

	/**
	 * Create an object with the given values.
	 *
	 */
	RouteManager$RouteInfo(final long id, final String name) {
		super(id, name, false);
	}

	/**
	 * Create an object from a Parcel instance.
	 *
	 * @param in
	 */
	protected RouteManager$RouteInfo(Parcel in) {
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
	}

	/**
	 * Create a {@link RouteManager$RouteInfo} with only a title set.
	 *
	 * @param title
	 */
	RouteManager$RouteInfo(final String title) {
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
		dest.writeLong(id);
		dest.writeString(name);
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
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Required by Parcelable to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public RouteManager$RouteInfo createFromParcel(Parcel source) {
			return new RouteManager$RouteInfo(source);
		}

		@Override
		public RouteManager$RouteInfo[] newArray(int size) {
			return new RouteManager$RouteInfo[size];
		}
	};
}
