package com.miberen.mapapp.ui

/**
 * Shared definitions for the labels drawn on the map.
 */
object LabelUtils {

    /**
     * The shape drawn behind a label's text.
     */
    enum class BackgroundShape { RoundedRect, Circle, RectWithArrow }
}
