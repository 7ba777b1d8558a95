package com.miberen.mapapp.whatsnew

import android.os.Parcel
import android.os.Parcelable

/** A message's action: its [type], [target] and the label in the device's language. */
class Action(val type: String, val target: String, val label: String) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(target)
        dest.writeString(label)
    }

    companion object {
        val CREATOR = object : Parcelable.Creator<Action> {
            override fun createFromParcel(p: Parcel) = Action(p.readString()!!, p.readString()!!, p.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Action>(size)
        }
    }
}
