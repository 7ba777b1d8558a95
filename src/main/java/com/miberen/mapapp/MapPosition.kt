/*
 * Holds a map center, zoom level and heading, and carries them through a Parcel. The parcel
 * constructor reads the fields in the order writeToParcel writes them. The CREATOR companion
 * builds instances from a parcel or from a live map view.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable
import model.GeoPoint

class MapPosition(val mapCenter: GeoPoint, val zoomLevel: Int, private val heading: Float) : Parcelable {
    /**
     * The reads must stay in writeToParcel's order: center, then zoom, then heading. The !! throws
     * if the parcel holds a null center.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mapCenter, flags)
        parcel.writeInt(zoomLevel)
        parcel.writeFloat(heading)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable machinery can find it as the creator field.
     */
    companion object CREATOR : Parcelable.Creator<MapPosition> {
        override fun createFromParcel(parcel: Parcel): MapPosition {
            return MapPosition(parcel)
        }

        /** Captures the current center, zoom level and heading of the given map view. */
        fun fromMapView(mapView: AtlasMapView): MapPosition {
            val center = mapView.getMapCenter()
            return MapPosition(center, mapView.zoomLevel, mapView.heading)
        }

        override fun newArray(size: Int): Array<MapPosition?> {
            return arrayOfNulls(size)
        }
    }
}
