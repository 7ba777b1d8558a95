package geo

/** Splits a multi-line label (as coordinate plugins deliver it) into a name and a description. */
object LabelUtils {

    /** The first line of the label, trimmed, or null when it is blank. */
    @JvmStatic
    fun extractName(label: String?): String? =
        label?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    /** The lines after the first, trimmed and cut to [maxLength] characters, or null when there are none. */
    @JvmStatic
    fun extractDescription(label: String?, maxLength: Int): String? {
        if (label == null) return null
        val nl = label.indexOf('\n')
        if (nl < 0) return null
        val rest = label.substring(nl + 1).trim()
        if (rest.isEmpty()) return null
        return if (rest.length > maxLength) rest.substring(0, maxLength) else rest
    }
}
