package app.geo

/** Small builders for the KML text the exporters write line by line. */
object KmlTags {

    /** "<tag>" and a line break. */
    @JvmStatic
    fun startTag(tag: String): String = "<$tag>\n"

    /** "<tag>" with no line break, for content that follows on the same line. */
    @JvmStatic
    fun openTagInline(tag: String): String = "<$tag>"

    @JvmStatic
    fun startTagWithAttr(tag: String, attr: String, value: String): String =
        "<$tag $attr=\"${escape(value)}\">\n"

    /** Each attribute is given whole, e.g. xmlns="...". */
    @JvmStatic
    fun startTagWithAttrs(tag: String, vararg attrs: String): String =
        "<$tag ${attrs.joinToString(" ")}>\n"

    @JvmStatic
    fun endTag(tag: String): String = "</$tag>\n"

    /** The value is written as given; text from users goes through [escape] first. */
    @JvmStatic
    fun element(tag: String, value: String): String = "<$tag>$value</$tag>\n"

    @JvmStatic
    fun escape(text: String?): String {
        if (text == null) return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
