/*
 * Accumulates Markdown text in one buffer; headings and paragraphs appear in call order, and
 * toString returns everything appended so far.
 */
package app.geo

/**
 * Builds Markdown.
 */
class MarkdownBuilder {

    private val buffer = StringBuilder()

    /**
     * Appends a paragraph.
     */
    fun appendParagraph(para: String) {
        // Only one newline follows each paragraph.
        buffer.append(para).append("\n")
    }

    /**
     * Appends a header.
     */
    fun appendHeading(title: String, level: Int = 1) {
        val l = "#".repeatWithSeparator(level)
        buffer.append(l).append(" ").append(title).append("\n")
    }

    override fun toString(): String {
        return buffer.toString()
    }
}
