package core

/**
 * What a plugin lookup asks for. Unavailable plugins match only when [includeUnavailable] is set;
 * with an [id] only the plugin of that id matches.
 */
open class Criteria(private val type: Type, private val includeUnavailable: Boolean = false,
                    private val id: String? = null) {

    enum class Type { Coordinate }

    /** Whether a capability is required or may be missing. */
    enum class Match { MUST, DONTCARE }

    fun getType(): Type = type

    fun includesUnavailable(): Boolean = includeUnavailable

    fun getId(): String? = id
}
