/*
 * Holds one step of a route: its text, distance, duration, time, point arrays, turn code and
 * bearing. It also carries a road, start and end labels and a turn angle. It can be passed between
 * Android components as a Parcelable, and it serves as a NavInstructionInfo that maps the integer
 * turn code to a text label and to a TurnSign. The Parcel constructor and writeToParcel handle the
 * same nine fields in the same order. id, road, the labels and the turn angle are not parceled, so
 * after unparceling they hold their defaults.
 */
package com.miberen.mapapp.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import model.Instruction;
import model.NavInstructionInfo;

/**
 * A route instruction.
 */
public final class RouteInstruction implements Parcelable, NavInstructionInfo {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    private long time;

    private String text;
    private double distance;
    private long duration;

    private int[] points;

    private int turnType;
    private double bearing;

    /**
     * reserved and extraPoints have no accessors; they are only carried through the parcel.
     */
    private int reserved;
    private int[] extraPoints;

    /**
     * The row id of a stored instruction; not carried through the parcel.
     */
    private long id;

    public RouteInstruction() {
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final int[] getPoints() {
        return points;
    }

    public final void setPoints(int[] points) {
        this.points = points;
    }

    public final int getTurnType() {
        return turnType;
    }

    /**
     * Text representation of the turn type.
     *
     * @return Text for the turn type, or an empty string for unknown types.
     */
    public final String getTurnText() {
        String retval;
        // Codes 1 to 3 are right turns of rising sharpness and -1 to -3 the matching left turns.
        // 4, 5 and 6 mark the finish, a via point and a roundabout, and any other code gives an
        // empty string.
        switch (turnType) {
            case 0:
                retval = "Continue";
                break;
            case 1:
                retval = "Slight right";
                break;
            case 2:
                retval = "right";
                break;
            case 3:
                retval = "Sharp right";
                break;
            case 4:
                retval = "Finish!";
                break;
            case 5:
                retval = "Via finished";
                break;
            case 6:
                retval = "Use roundabout";
                break;
            case -1:
                retval = "Slight left";
                break;
            case -2:
                retval = "Left";
                break;
            case -3:
                retval = "Sharp left";
                break;
            default:
                retval = "";
        }
        return retval;
    }

    public final void setTurnType(int turnType) {
        this.turnType = turnType;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final double getDistance() {
        return distance;
    }

    public final void setDistance(double distance) {
        this.distance = distance;
    }

    public final long getDuration() {
        return duration;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long value) {
        time = value;
    }

    /**
     * Parcelable
     */

    public static final Creator<RouteInstruction> CREATOR = new Creator<RouteInstruction>() {
        @Override
        public RouteInstruction createFromParcel(Parcel in) {
            return new RouteInstruction(in);
        }

        @Override
        public RouteInstruction[] newArray(int size) {
            return new RouteInstruction[size];
        }
    };

    /**
     * Reads must follow the exact order of writeToParcel: time, text, distance, duration, points,
     * turnType, reserved, bearing, extraPoints. A mismatch shifts every later value.
     */
    public RouteInstruction(Parcel p) {
        this.time = p.readLong();
        this.text = p.readString();
        this.distance = p.readDouble();
        this.duration = p.readLong();
        // createIntArray reads back what writeIntArray wrote, including a null array.
        this.points = p.createIntArray();
        this.turnType = p.readInt();
        reserved = p.readInt();
        bearing = p.readDouble();
        // id is not in the parcel and stays 0, and road gets its field initializer's nameless
        // Road.
        extraPoints = p.createIntArray();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeString(text);
        dest.writeDouble(distance);
        dest.writeLong(duration);
        dest.writeIntArray(points);
        dest.writeInt(turnType);
        dest.writeInt(reserved);
        dest.writeDouble(bearing);
        dest.writeIntArray(extraPoints);
    }

    @Override
    public String toString() {
        // A null text comes out as an empty string rather than "null".
        return text != null ? text : "";
    }

    /** The road an instruction leads onto and the labels of its start and end, as given. */
    private Road road = new Road(null);
    private String startLabel;
    private String endLabel;
    private int turnAngle;

    public final Road getRoad() {
        return road;
    }

    public final void setRoad(Road road) {
        this.road = road;
    }

    public final String getStartLabel() {
        return startLabel;
    }

    public final void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }

    public final String getEndLabel() {
        return endLabel;
    }

    public final void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
    }

    /**
     * The turn sign of the turn code: the signs run in the order of the codes, -3 (sharp left)
     * to 6 (roundabout).
     */
    @Override
    public Instruction.TurnSign getSign() {
        // Adding 3 shifts the codes to array indices: -3 gives index 0, 0 gives 3 and 2 gives 5. A
        // code below -3 gives a negative index and throws ArrayIndexOutOfBoundsException.
        return Instruction.TurnSign.values()[turnType + 3];
    }

    @Override
    public int getTurnAngle() {
        return turnAngle;
    }

    @Override
    public void setTurnAngle(int turnAngle) {
        this.turnAngle = turnAngle;
    }

    /** A road by its name, null when it has none. */
    public static final class Road {
        private final String name;

        public Road(String name) {
            this.name = name;
        }

        /**
         * Returns the stored name as given, null when none; ctx plays no part in the result.
         */
        public String getName(Context ctx) {
            return name;
        }
    }
}
