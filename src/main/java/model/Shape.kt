package model

/**
 * A stored measurement: an open path or a closed area.
 */
class Shape(id: Long = -1L, name: String? = null) : DBItem(id, name, false) {

    /** Whether the shape is a path or an area. */
    enum class DownloadListener { PATH, AREA }

    var type = DownloadListener.PATH

    /** The user's note on the measurement, null if none. */
    var comment: String? = null

    /** When the measurement was stored, in ms since the epoch. */
    var date = 0L

    /** The image file the list shows for it, null while none was made. */
    var thumbnailPath: String? = null

    /** The measured points, in order. */
    var points: List<GeoPoint> = emptyList()

    fun rename(newName: String) {
        name = newName
    }
}
