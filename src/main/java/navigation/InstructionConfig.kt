package navigation

/**
 * Distances in metres for turn instructions: the instruction is shown within [nearDistance],
 * announced ahead beyond [approachingDistance] and spoken within [instructionDistance].
 */
class InstructionConfig(
    val nearDistance: Double,
    val approachingDistance: Double,
    val instructionDistance: Double
)
