package model

/**
 * A stored measurement: an open path or a closed area.
 */
class Shape(id: Long = -1L, name: String? = null) : DBItem(id, name, false) {

    /** Whether the shape is a path or an area. */
    enum class DownloadListener { PATH, AREA }

    var type = DownloadListener.PATH
}
