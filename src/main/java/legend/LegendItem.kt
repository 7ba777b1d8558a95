package legend

/**
 * A text line of a layer's legend, with an optional link.
 */
open class LegendItem(val text: String, val url: String? = null)
