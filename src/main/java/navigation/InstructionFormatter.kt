/*
 * Turns a turn-by-turn Instruction into localized text. One form announces an upcoming turn with
 * its distance, and the other names the turn and its street when one is known. Both build on the
 * sign's localized name and return null when the sign has none, except for Finish. shutdown only
 * releases the TextToSpeech engine if one is held.
 */
package navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.MathUtils
import model.Instruction
import com.miberen.mapapp.R
import kotlin.math.min

/**
 * Creates the navigation instructions usable for UI and TTS from given turn-by-turn instructions.
 */
class InstructionFormatter {
    private var tts: TextToSpeech? = null
    private val textBuilder = DistanceFormatter()

    fun formatDistance(ctx: Context, distance: Double) = if (DistanceUnits.unitSystem() == 1) {
        // Only unit system 1 rounds the distance first, with a precision taken from its order of
        // magnitude and capped at 2. Other systems convert the raw distance.
        val roundedDist = MathUtils.roundTo(distance, -min(2, MathUtils.orderOfMagnitude(distance)))
        DistanceUnits.convert(roundedDist, true, textBuilder).format(ctx)
    } else {
        DistanceUnits.convert(distance, true, textBuilder).format(ctx)
    }

    /**
     * Formats text to announce the upcoming instruction.
     */
    fun formatApproaching(ctx: Context, instruction: Instruction, distance: Double): String? {
        return instruction.sign.localizedName(ctx)?.let { signName ->
            val distStr = formatDistance(ctx, distance)
            ctx.getString(R.string.INSTRUCTION_APPROACHING, signName, distStr)
        }
    }

    /**
     * Formats text for the turn-by-turn instruction to follow.
     */
    fun formatInstruction(ctx: Context, instruction: Instruction): String? = if (instruction.sign == Instruction.TurnSign.Finish) {
        ctx.getString(R.string.FINISH_INSTRUCTION)
    } else instruction.sign.localizedName(ctx)?.let { signName ->
        val streetName = instruction.streetName
        if (streetName.isNullOrBlank()) {
            ctx.getString(R.string.INSTRUCTION_NO_STREET, signName)
        } else {
            ctx.getString(R.string.INSTRUCTION_WITH_STREET, signName, streetName)
        }
    }

    /**
     * Shutdown the TTS engine.
     */
    fun shutdown() {
        tts?.shutdown()
    }
}
