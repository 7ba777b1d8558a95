package geo

import android.os.Parcel

/** Booleans in a Parcel, written as an int (1 or 0). */
object ParcelUtils {

    @JvmStatic
    fun writeBoolean(parcel: Parcel, value: Boolean) {
        parcel.writeInt(if (value) 1 else 0)
    }

    @JvmStatic
    fun readBoolean(parcel: Parcel): Boolean = parcel.readInt() != 0
}
