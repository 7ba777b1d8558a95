/*
 * A Parcelable snapshot of navigation progress carrying status, distances, locations, hint and the
 * current instruction. Assigning an instruction marks it pending, and consumeInstruction clears
 * that mark and returns the instruction.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import geo.ParcelUtils
import model.GeoPoint
import model.Instruction

/**
 * A state update object from the navigation updater.
 * All fields are to be filled with current values.
 */
class NavState(var location: GeoPoint? = null) : Parcelable {
    var state: NavStatus = NavStatus.NotStarted
    var rerouting = false
    var finished = false
    var distanceLeft = 0.0
    var distanceNext = 0.0
    private var instructionPending = false
    var instruction: NavInstruction? = null
        set(value) {
            instructionPending = true
            field = value
        }
    var hint: String? = null
    var nextLocation: GeoPoint? = null
    var title: String? = null

    fun consumeInstruction(): NavInstruction? {
        instructionPending = false
        return instruction
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(location, flags)
        parcel.writeInt(state.ordinal)
        ParcelUtils.writeBoolean(parcel, rerouting)
        ParcelUtils.writeBoolean(parcel, finished)
        parcel.writeDouble(distanceLeft)
        parcel.writeDouble(distanceNext)
        // The flag is written before consumeInstruction runs. The parcel therefore keeps the
        // pending value while this object's own flag is cleared.
        ParcelUtils.writeBoolean(parcel, instructionPending)

        parcel.writeParcelable(consumeInstruction(), flags)
        parcel.writeParcelable(nextLocation, flags)
    }

    constructor(parcel: Parcel) : this(parcel.readParcelable(GeoPoint::class.java.classLoader)) {
        // Fields are read in exactly the order writeToParcel wrote them. hint and title are not in
        // the parcel, so they are null after unparceling.
        state = NavStatus.values()[parcel.readInt()]
        rerouting = ParcelUtils.readBoolean(parcel)
        finished = ParcelUtils.readBoolean(parcel)
        distanceLeft = parcel.readDouble()
        distanceNext = parcel.readDouble()
        // The flag is held in a local and restored after the instruction is assigned, because the
        // setter would otherwise force it to true.
        val pending = ParcelUtils.readBoolean(parcel)
        instruction = parcel.readParcelable<NavInstruction>(Instruction::class.java.classLoader)
        instructionPending = pending
        nextLocation = parcel.readParcelable(GeoPoint::class.java.classLoader)
    }

    companion object CREATOR : Parcelable.Creator<NavState> {
        override fun createFromParcel(parcel: Parcel): NavState {
            return NavState(parcel)
        }

        override fun newArray(size: Int): Array<NavState?> {
            return arrayOfNulls(size)
        }
    }
}
