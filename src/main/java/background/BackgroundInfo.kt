package background

/**
 * Information about a background to display, offered by a flavour through
 * MapAppSpecifics.backgroundInfo; none by default.
 */
abstract class BackgroundInfo
