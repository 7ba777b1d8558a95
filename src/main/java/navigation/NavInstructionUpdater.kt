/*
 * Tracks one current instruction and, on each update, writes it and a one-time spoken hint into a
 * NavState. reset must be called for each new instruction, because it clears the cached copy and
 * both announcement flags.
 */
package navigation

import android.content.Context
import model.Instruction

class NavInstructionUpdater(private val config: InstructionConfig) {
    private var announced = false
    private var instruction: Instruction? = null
    private var nearInstruction: NavInstruction? = null
    private val formatter = InstructionFormatter()
    private var farAnnounced = false
    private var nearAnnounced = false

    private fun getNearInstruction(distance: Double): NavInstruction? {
        val instr = instruction ?: return null
        // Within nearDistance, every call returns the same NavInstruction copy until reset. Beyond
        // that distance the state receives null.
        if (distance <= config.nearDistance) {
            if (nearInstruction == null) {
                nearInstruction = NavInstruction(instr)
            }
            return nearInstruction
        }
        return null
    }

    private fun getSpokenText(context: Context, distance: Double): String? {
        val instr = instruction ?: return null

        // Each announcement fires at most once per instruction. The approaching text comes on the
        // first update beyond approachingDistance, and the instruction text on the first update
        // within instructionDistance.
        return if (!farAnnounced && distance > config.approachingDistance) {
            farAnnounced = true
            formatter.formatApproaching(context, instr, distance)
        } else if (!nearAnnounced && distance <= config.instructionDistance) {
            nearAnnounced = true
            formatter.formatInstruction(context, instr)
        } else null
    }

    fun update(ctx: Context, updateInfo: NavState, distance: Double) {
        updateInfo.instruction = getNearInstruction(distance)
        updateInfo.hint = getSpokenText(ctx, distance)
    }

    fun reset(instruction: Instruction?) {
        this.announced = false
        this.nearInstruction = null
        farAnnounced = false
        nearAnnounced = false
        this.instruction = instruction
    }
}
