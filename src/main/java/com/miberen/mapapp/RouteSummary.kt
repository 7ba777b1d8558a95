package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

class RouteSummary: Parcelable {

    enum class Accuracy{
        NORMAL, LOW, INACCURATE
    }

    var accuracy: Accuracy = Accuracy.INACCURATE
    var fixTimeMs: Long = -1L
    var deltaTimeInMs: Long = -1L
    var hasFix: Boolean = false

    constructor()

    /**
     * Fields are read in the order writeToParcel writes them: a byte for hasFix, then fixTimeMs,
     * then deltaTimeInMs. accuracy is not written, so a parcelled copy starts as INACCURATE.
     */
    constructor(parcel: Parcel) {
        hasFix = parcel.readByte() != 0.toByte()
        fixTimeMs = parcel.readLong()
        deltaTimeInMs = parcel.readLong()
    }

    fun setEnabled(enabled: Boolean) {
        hasFix = enabled
    }

    /** An estimate is valid once it has a start time and is not marked inaccurate. */
    fun isValid() = fixTimeMs >= 0 && accuracy != Accuracy.INACCURATE

    /** Estimated time of arrival: the start time plus the estimated duration. */
    fun eta() = fixTimeMs + deltaTimeInMs

    fun getDuration() = deltaTimeInMs

    /** Time left until [eta], never below zero. */
    fun remainingTime() = (eta() - System.currentTimeMillis()).coerceAtLeast(0L)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (hasFix) 1 else 0)
        parcel.writeLong(fixTimeMs)
        parcel.writeLong(deltaTimeInMs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RouteSummary> {
        override fun createFromParcel(parcel: Parcel) = RouteSummary(parcel)
        override fun newArray(size: Int): Array<RouteSummary?> = arrayOfNulls(size)
    }
}
