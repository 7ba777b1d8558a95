package geo

/**
 * Paths of tile files below a local directory [baseDir] (ending in a separator).
 */
abstract class LocalPathBuilder(protected val baseDir: String, protected val fileExt: String?) : PathBuilder {

    /**
     * baseDir/zoom/x/y plus the file extension, e.g. "/maps/a/3/1/2.png".
     */
    class Default(baseDir: String, fileExt: String?) : LocalPathBuilder(baseDir, fileExt) {
        override fun format(x: Long, y: Long, zoom: Int): String = "$baseDir$zoom/$x/$y${fileExt ?: ""}"
    }
}
