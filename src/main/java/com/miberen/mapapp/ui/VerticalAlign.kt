package com.miberen.mapapp.ui

/**
 * Vertical place of a label relative to its anchor point.
 */
enum class VerticalAlign { TOP, CENTER, BOTTOM }
