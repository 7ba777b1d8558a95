package model

import android.os.Parcelable

/**
 * What a turn instruction shows: its sign, text, turn angle and the distance to it.
 */
interface NavInstructionInfo : Parcelable {
    val sign: Instruction.TurnSign
    var text: String?
    var turnAngle: Int
    var distance: Double
}
