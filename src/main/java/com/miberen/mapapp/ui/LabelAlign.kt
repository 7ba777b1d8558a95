package com.miberen.mapapp.ui

/**
 * Which side of its anchor point a label extends to, horizontally (RIGHT: to the right of it, as
 * the grid's labels at the left edge and the elevation profile's labels near it need).
 */
enum class HorizontalAlign { LEFT, CENTER, RIGHT }

/**
 * Which side of its anchor point a label extends to, vertically (TOP: above it).
 */
enum class VerticalAlign { TOP, CENTER, BOTTOM }
