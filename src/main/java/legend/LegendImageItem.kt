package legend

/**
 * A legend shown as the image at [url].
 */
class LegendImageItem(val url: String)
