package overlay

/**
 * An overlay whose content is read from elsewhere (a database, the view's projection) and can be
 * read again when that changed.
 */
interface RefreshableOverlay {
    fun refresh()
}
