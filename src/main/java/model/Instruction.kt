/*
 * Models one turn instruction of a route as a Parcelable. It holds a turn sign, an optional street
 * name, and the text, turn angle and distance that NavInstructionInfo requires. writeToParcel and
 * the CREATOR companion must keep the same field order: sign ordinal, street name, text, turn
 * angle, distance.
 */
package model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.R

/**
 * A turn-by-turn instruction of a route: the turn sign and the street it leads onto.
 */
class Instruction(override val sign: TurnSign, var streetName: String? = null) : NavInstructionInfo {
    override var text: String? = null
    override var turnAngle: Int = 0
    override var distance: Double = 0.0

    /**
     * The turn signs of [com.miberen.mapapp.model.RouteInstruction]'s turn codes, sharp left to
     * roundabout. They travel in parcels by ordinal.
     */
    enum class TurnSign(private val nameRes: Int) {
        SharpLeft(R.string.turn_sharp_left),
        Left(R.string.turn_left),
        SlightLeft(R.string.turn_slight_left),
        Continue(R.string.turn_continue),
        SlightRight(R.string.turn_slight_right),
        Right(R.string.turn_right),
        SharpRight(R.string.turn_sharp_right),
        Finish(R.string.turn_finish),
        ViaReached(R.string.turn_via_reached),
        Roundabout(R.string.turn_roundabout);

        fun localizedName(ctx: Context): String? = ctx.getString(nameRes)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Because the ordinal is written, reordering or inserting TurnSign constants changes which
        // sign a parcel written earlier decodes to.
        dest.writeInt(sign.ordinal)
        dest.writeString(streetName)
        dest.writeString(text)
        dest.writeInt(turnAngle)
        dest.writeDouble(distance)
    }

    companion object CREATOR : Parcelable.Creator<Instruction> {
        /**
         * Kotlin evaluates the arguments left to right, so the ordinal is read before the street
         * name, which matches the write order; an ordinal outside 0..9 throws.
         */
        override fun createFromParcel(p: Parcel) = Instruction(TurnSign.values()[p.readInt()], p.readString()).apply {
            text = p.readString()
            turnAngle = p.readInt()
            distance = p.readDouble()
        }

        override fun newArray(size: Int): Array<Instruction?> = arrayOfNulls(size)
    }
}
