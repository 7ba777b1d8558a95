package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

class GpsFix: Parcelable {

    enum class Accuracy{
        NORMAL, LOW, INACCURATE
    }

    var accuracy: Accuracy = Accuracy.INACCURATE
    var fixTimeMs: Long = -1L
    var elapsedTimeMs: Long = -1L
    var hasFix: Boolean = false

    constructor()

    /**
     * Fields are read in the order writeToParcel writes them: a byte for hasFix, then fixTimeMs,
     * then elapsedTimeMs. accuracy is not written, so a parcelled copy starts as INACCURATE.
     */
    constructor(parcel: Parcel) {
        hasFix = parcel.readByte() != 0.toByte()
        fixTimeMs = parcel.readLong()
        elapsedTimeMs = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (hasFix) 1 else 0)
        parcel.writeLong(fixTimeMs)
        parcel.writeLong(elapsedTimeMs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GpsFix> {
        override fun createFromParcel(parcel: Parcel) = GpsFix(parcel)
        override fun newArray(size: Int): Array<GpsFix?> = arrayOfNulls(size)
    }
}
