package tilecache

/**
 * Whether a layer is drawn as the base map or over it.
 */
enum class TileCacheCategory {
    BASE_MAP,
    OVERLAY
}
