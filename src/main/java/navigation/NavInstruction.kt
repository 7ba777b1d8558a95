/*
 * A mutable, Parcelable copy of a NavInstructionInfo holding the sign, text, turn angle and
 * distance. writeToParcel and the Parcel constructor must keep the same field order: the sign as
 * its enum ordinal, then text, angle and distance.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import model.Instruction
import model.NavInstructionInfo

class NavInstruction(override val sign: Instruction.TurnSign) : NavInstructionInfo {
    override var text: String? = null
    override var turnAngle: Int = 0
    override var distance: Double = 0.0

    constructor(other: NavInstructionInfo) : this(other.sign) {
        text = other.text
        turnAngle = other.turnAngle
        distance = other.distance
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(sign.ordinal)
        dest.writeString(text)
        dest.writeInt(turnAngle)
        dest.writeDouble(distance)
    }

    companion object CREATOR : Parcelable.Creator<NavInstruction> {
        override fun createFromParcel(p: Parcel) = NavInstruction(p)

        override fun newArray(size: Int): Array<NavInstruction?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The ordinal indexes TurnSign.values(), so reordering that enum changes which sign an
     * existing parcel decodes to.
     */
    constructor(p: Parcel) : this(Instruction.TurnSign.values()[p.readInt()]) {
        text = p.readString()
        turnAngle = p.readInt()
        distance = p.readDouble()
    }
}
