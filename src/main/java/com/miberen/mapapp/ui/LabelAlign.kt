package com.miberen.mapapp.ui

/**
 * Which side of a label its anchor point is on, horizontally.
 */
enum class HorizontalAlign { LEFT, CENTER, RIGHT }

/**
 * Which side of a label its anchor point is on, vertically.
 */
enum class VerticalAlign { TOP, CENTER, BOTTOM }
