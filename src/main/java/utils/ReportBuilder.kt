package utils

/**
 * Builds a plain-text report line by line.
 */
class ReportBuilder {

    private val sb = StringBuilder()

    /** Appends [text] to the current line. */
    fun append(text: String): ReportBuilder {
        sb.append(text)
        return this
    }

    /** Starts a new line with [text]; null gives an empty line. */
    fun add(text: String?): ReportBuilder {
        sb.append('\n').append(text ?: "")
        return this
    }

    /** Starts a new line with [text] indented by [indent] spaces. */
    fun addLine(text: String, indent: Int): ReportBuilder {
        sb.append('\n').append(" ".repeat(indent)).append(text)
        return this
    }

    override fun toString() = sb.toString()
}
