package geo

/**
 * Callbacks for walks over map tiles (tiles along a track, tiles of an area).
 */
class TileEnumerator {

    /**
     * Gets every tile of a walk, then one onFinished call.
     */
    interface TileVisitor {
        fun onTile(x: Long, y: Long, zoom: Int)

        fun onFinished() {}
    }

    /**
     * Counts the tiles of a walk.
     */
    class TileCounter : TileVisitor {
        var count = 0L
            private set

        override fun onTile(x: Long, y: Long, zoom: Int) {
            count++
        }
    }
}
