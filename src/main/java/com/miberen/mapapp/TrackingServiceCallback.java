/*
 * Receives location updates, track points, state changes, navigation state and progress over
 * Binder. Stub unpacks each incoming transaction: for codes 1 to 16777215 it checks the interface
 * token, reads the arguments in a fixed order through ParcelHelper, calls the matching method of
 * the implementing subclass, and writes an empty no-exception reply. Codes it doesn't recognise go
 * to Binder's own handling.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import navigation.NavState;

public interface TrackingServiceCallback extends IInterface {
    void onLocationUpdate(Location location, model.LocationUpdate locationUpdate);

    void onStateChanged(model.GeoPoint geoPoint);

    void onProgress(int progress, int max);

    void onTrackPoint(Location location, model.LocationUpdate locationUpdate, boolean isPredicted);

    void onTrackInfo(NavState navState);

    abstract class Stub extends Binder implements TrackingServiceCallback {
        public Stub() {
            // Registers this object under the descriptor, so a lookup in the same process gets the
            // object itself.
            attachInterface(this, "com.miberen.mapapp.ITrackingServiceCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for codes in this range; a mismatch makes enforceInterface
            // throw before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
            }

            // This code is answered with only the descriptor string, and no callback method runs.
            if (code == 1598968902) {
                reply.writeString("com.miberen.mapapp.ITrackingServiceCallback");
                return true;
            } else {
                switch (code) {
                    case 1: {
                        // The arguments must be read in the order the sender wrote them: a
                        // nullable Location, a nullable LocationUpdate, then an int where any
                        // non-zero value means true.
                        onTrackPoint((Location) ParcelHelper.readParcelable(data, Location.CREATOR),
                                (model.LocationUpdate) ParcelHelper.readParcelable(data, model.LocationUpdate.CREATOR),
                                data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        onLocationUpdate((Location) ParcelHelper.readParcelable(data, Location.CREATOR),
                                (model.LocationUpdate) ParcelHelper.readParcelable(data, model.LocationUpdate.CREATOR));
                        reply.writeNoException();
                        return true;
                    }
                    case 3: {
                        onStateChanged((model.GeoPoint) ParcelHelper.readParcelable(data, model.GeoPoint.CREATOR));
                        reply.writeNoException();
                        return true;
                    }
                    case 4: {
                        onTrackInfo((NavState) ParcelHelper.readParcelable(data, NavState.CREATOR));
                        reply.writeNoException();
                        return true;
                    }
                    case 5: {
                        // Java evaluates arguments left to right, so the first int becomes
                        // progress and the second becomes max.
                        onProgress(data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    }
                    default: {
                        // Any other code goes to Binder.onTransact, which handles the codes it
                        // knows and returns false for the rest.
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Helper for reading Parcelables that may be null from an incoming Parcel; it reads exactly
     * one int before each value.
     */
    abstract class ParcelHelper {
        static <T extends Parcelable> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            return readNullableParcelable(in, creator);
        }

        // A leading non-zero int marks a present value, zero marks null.
        private static <T extends Parcelable> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            return in.readInt() != 0 ? (T) creator.createFromParcel(in) : null;
        }
    }
}
